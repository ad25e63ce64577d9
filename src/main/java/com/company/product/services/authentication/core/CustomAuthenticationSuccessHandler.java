/*
 * Redirects the browser to a tenant-specific address after a successful login. When the
 * authentication is a UserAuthenticationToken, the tenant identifier from its account info selects
 * an HttpEndpointInfo. The request's "mode" parameter then chooses between that endpoint's bmr
 * point, with mpwd and infos carried into the query string, and its plain entry point. Any other
 * kind of authentication gets no redirect from this handler.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.multitenancy.core.web.HttpEndpointInfo;
import com.ibm.icu.text.MessageFormat;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationSuccessHandler implements AuthenticationSuccessHandler {

    /**
     * if request parameters contain mode="bmr" -> redirect to the bmr point by adding params "mode", "mpwd" and "infos"
     * otherwise: redirect to default entry point
     *
     */
    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException {
        if (authentication instanceof UserAuthenticationToken) {
            UserAuthenticationToken token = (UserAuthenticationToken) authentication;
            String tid = token.getAccountInfo().getTenantIdentifier();
            HttpEndpointInfo hei = HttpEndpointInfo.create(tid);

            // Only the exact, case-sensitive value "bmr" takes this branch, so a missing mode or
            // "BMR" falls through to the entry point.
            if (request.getParameter("mode") != null && request.getParameter("mode").equals("bmr")) {
                // Each value is URL-encoded before MessageFormat places it, so a space in infos
                // becomes "+" and "&" cannot split the query. A missing mpwd still yields "mpwd="
                // with an empty value rather than dropping the parameter.
                response.sendRedirect(hei.getBmrPoint()
                        + MessageFormat.format("?mode=bmr&mpwd={0}&infos={1}", encode(request.getParameter("mpwd")),
                                encode(request.getParameter("infos"))));
            } else {
                response.sendRedirect(hei.getEntryPoint());
            }
        }

    }

    // URL-encodes a query parameter value; null becomes an empty string
    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
