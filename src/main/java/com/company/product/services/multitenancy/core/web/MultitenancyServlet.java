/*
 * Front servlet for tenant-prefixed URLs. It splits the path info into a tenant identifier and an
 * inner path, then rejects or redirects requests for a missing or disabled tenant and for a bare
 * root path. Otherwise it forwards to the inner path with the tenant identifier set for the length
 * of the forward. GET and POST share this handling, and the identifier is cleared afterwards even
 * when the forward throws.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.version.VersionService;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.AccessDeniedException;

/**
 * Redirects the traffic to the specified Multitenancy Domain
 */
public class MultitenancyServlet extends HttpServlet {

    public MultitenancyServlet() {
        super();
    }

    public final void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
        processRequest(aRequest, aResponse);
    }

    public final void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
        processRequest(aRequest, aResponse);
    }

    /**
     * Path info must look like "/<tid>/<path>". For example, "/42/c/main" gives tid "42" and path
     * "/c/main". With no second slash, the rest is the tid and the path is "/".
     */
    protected void processRequest(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
        // A null path info becomes "". Both indexOf calls then return -1, so secondSlash becomes
        // 0, the tid is "", and the request is denied below.
        String localPath = StringUtils.defaultString(aRequest.getPathInfo());

        // If the path info has no leading slash, firstSlash is -1, so the tid starts at index 0.
        // For example, "42/c/main" still gives "42".
        int firstSlash = localPath.indexOf("/");
        int secondSlash = localPath.indexOf("/", firstSlash + 1);
        if (secondSlash < 0) {
            secondSlash = localPath.length();
        }

        String candidateTenantId = localPath.substring(firstSlash + 1, secondSlash);
        // "/42" gives an empty remainder, which becomes "/" and is then handled by the root-path
        // redirect below.
        String candidatePath = StringUtils.defaultIfEmpty(StringUtils.substring(localPath, secondSlash), "/");

        if (candidateTenantId.isEmpty()) {
            throw new AccessDeniedException(Lang.get("servlet.filter.mt.no.tid"));
        }

        // For a disabled tenant, the master tenant is denied, paths under "/c/static" fall through
        // to the forward, and all other paths are redirected to "/c/login".
        if (!MultitenancyInfoService.isEnabled(candidateTenantId)) {
            if (MultitenancyInfoService.isMasterTenant(candidateTenantId)) {
                throw new AccessDeniedException(Lang.get("servlet.filter.mt.no.tenant"));
            } else if (!candidatePath.startsWith("/c/static")) {
                HttpEndpointInfo hei = HttpEndpointInfo.create(candidateTenantId);

                aResponse.sendRedirect(hei.getLoginPoint());
                return;
            }
        }

        // For example, in multitenant mode both "/42/" and "/42/index.jsp" redirect to "/c/login"
        // instead of forwarding.
        if (VersionService.isMultitenantMode() && (candidatePath.equals("/") || "/index.jsp".equals(candidatePath))) {
            HttpEndpointInfo hei = HttpEndpointInfo.create(candidateTenantId);

            aResponse.sendRedirect(hei.getLoginPoint());
            return;
        }

        // Set before the forward so that the filters and resources reached by the forward see this
        // tenant.
        MultitenancyInfoService.setTenantIdentifier(candidateTenantId);

        try {
            RequestDispatcher dispatcher = aRequest.getRequestDispatcher(candidatePath);
            dispatcher.forward(aRequest, aResponse);
        } finally {
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
        }
    }
}
