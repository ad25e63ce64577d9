/*
 * Runs after authentication on each request. When no tenant is known, it assigns tenant "0" and
 * records that tenant on the current authentication. It then checks the lowercased request URI
 * against three path sets: cross-tenant calls to API paths get a 403, and a non-master user whose
 * stored tenant does not own the request's tenant is redirected to that user's own login or entry
 * point. Master tenant users are denied tenant-only views, and all other requests continue down
 * the chain. The request's tenant identifier is reset in finally on every exit from the try block.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Guards tenant level access: denies cross-tenant API calls, redirects users to their own
 * tenant's entry point and blocks master tenant users from tenant-only views.
 */
@Component("multitenancyPostAuthFilter")
public class MultitenancyPostAuthFilter extends GenericFilterBean {

    /**
     * Receives the warnings and infos written by this filter, including the cross-tenant denials.
     */
    @Autowired
    @Qualifier("AlerterWebRequest")
    private Alerter alerter;

    /**
     * All three sets are matched exactly against the lowercased request URI, so every entry must
     * be lowercase; "/openApi".toLowerCase() yields "/openapi".
     */
    private static final Set<String> allowAnonymousAccess;
    private static final Set<String> prohibitMasterTenantAccess;
    private static final Set<String> apiAccess;

    static {
        allowAnonymousAccess = CollectionUtils.set(
                "/c/router",
                "/c/api",
                "/c/login",
                "/c" + "/openApi".toLowerCase());

        // "/c/jobeditor" is the lowercased form of the "/c/jobEditor" view, so it matches however
        // the request capitalizes it.
        prohibitMasterTenantAccess = CollectionUtils.set(
                "/c/main",
                "/c/jobeditor");

        apiAccess = CollectionUtils.set(
                "/c/router",
                "/c/api",
                "/c" + "/openApi".toLowerCase());
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // to allow anonymous access
        BasicAccountInfo accountInfo = BasicAccountInfo.createEvenIfEmpty();
        // The current authentication must implement AccountInfoSupport; otherwise the cast on the
        // next line throws.
        Authentication auth = AuthenticationInfoService.getCurrentAuth();
        AccountInfo storedAccountInfo = AccountInfoSupport.class.cast(auth).getAccountInfo();

        // User is neither logged in nor auto login was successful.
        if (null == accountInfo.getTenantIdentifier()) {
            // set tenant id to 0
            MultitenancyInfoService.setTenantIdentifier("0");

            // store account info for anonymous user's session
            if (!storedAccountInfo.hasTenant()) {
                // Records tenant "0" on the authentication only if it has no tenant yet, so an
                // existing tenant is never overwritten.
                AccountInfoSupport.class.cast(auth).setAccountInfo(BasicAccountInfo.create(accountInfo.getUserId(), "0"));
            }
        } else if (VersionService.isProductionMode()) {
            // Reached only when a tenant identifier is already set before this filter runs.
            alerter.l7info("servlet.filter.mt.has.tid");
        }

        // Everything from here on, including redirects, the 403 and exceptions, passes through the
        // finally block that clears the tenant identifier.
        try {
            // Both values are read again after tenant "0" may have been assigned, so the checks
            // below see the updated tenant.
            accountInfo = BasicAccountInfo.createEvenIfEmpty();
            storedAccountInfo = AccountInfoSupport.class.cast(auth).getAccountInfo();


            HttpServletRequest httpRequest = (HttpServletRequest) request;
            if (VersionService.isProductionMode()) {

            }

            // getRequestURI excludes the query string, so "/c/API?x=1" becomes "/c/api" and
            // matches. A trailing slash or sub-path does not match.
            final String requestUri = httpRequest.getRequestURI().toLowerCase();
            if (apiAccess.contains(requestUri) && CrossTenantAccessGuard.isCrossTenantAccess()) {
                CrossTenantAccessGuard.auditDenial(this.alerter, requestUri);
                final HttpServletResponse httpResponse = (HttpServletResponse) response;
                // Clears any buffered output before sending the 403. The method returns without
                // calling the chain.
                httpResponse.resetBuffer();
                httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // For example, a user whose stored tenant is "7" and who requests "/c/main" under
            // tenant "9" is redirected, while master tenant users are never redirected here.
            if (!allowAnonymousAccess.contains(httpRequest.getRequestURI().toLowerCase())
                    && !storedAccountInfo.isMasterTenant()
                    && !storedAccountInfo.belongsToTenant(accountInfo.getTenantIdentifier())) {

                // The endpoints are built from the user's stored tenant, so the redirect leads
                // back to that user's own tenant, not to the requested one.
                HttpEndpointInfo hei = HttpEndpointInfo.create(storedAccountInfo.getTenantIdentifier());

                // redirect twoFA login candidates of non-master tenant to the login page, not to the main
                if ((auth instanceof UserAuthenticationToken)
                        && (((UserAuthenticationToken) auth).getTwoFaLoginStatus() == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING)) {
                    ((HttpServletResponse) response).sendRedirect(hei.getLoginPoint());
                    return;
                }

                ((HttpServletResponse) response).sendRedirect(hei.getEntryPoint());
                // Returning here skips the chain, so the redirect is the whole response.
                return;
            }

            // master tenant case
            if (MultitenancyInfoService.isMultitenancyModeEnabled()
                    && !storedAccountInfo.isAnonymousUser()
                    && MultitenancyInfoService.isMasterTenant()
                    && prohibitMasterTenantAccess.contains(httpRequest.getRequestURI().toLowerCase())) {
                // Unlike the checks above, this one uses the tenant set for the request, not the
                // stored account's tenant. Anonymous users are excluded from it.
                throw new AccessDeniedException(Lang.get("common.no.access"));
            }

            // Called only after every check above has passed.
            chain.doFilter(request, response);
        } finally {
            // reset the tenant id
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
        }
    }
}
