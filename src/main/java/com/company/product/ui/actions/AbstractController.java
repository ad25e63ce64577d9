/*
 * Base class for the page controllers of the web UI. Its central path, handleGetIndex, adds
 * security headers, rejects users who cannot view the tenant, reads a licensing snapshot, and then
 * renders either the error view (while a two-factor login is pending) or the requested view.
 * Subclasses either call handleGetIndex or repeat its steps with their own model. The snapshot
 * comes from the preload service for a remote tenant and from licensing management otherwise. It
 * is null when licensing management throws. addSecurityHeaders and setDefaultHeaders write the
 * same policy, transport-security and XSS headers, one through a caller-chosen writer and the
 * other through setHeader.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.util.web.AddHeaderAware;
import com.company.product.direct.server.util.web.HttpHeaderUtils;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.ui.utils.ModelAndViewFactory;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.apache.catalina.filters.ExpiresFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.servlet.ModelAndView;

public abstract class AbstractController {

    /**
     * Header name written by addContentSecurityPolicyHeaderCustom.
     */
    private static final String CONTENT_SECURITY_POLICY = "Content-Security-Policy";

    @Autowired
    protected ModelAndViewFactory modelAndViewFactory;

    @Autowired
    protected LicensingManagement licensingManagement;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected AuthenticationService authenticationService;

    @Autowired
    protected LicensingService licensingService;

    @Autowired
    protected MspPreLoadService mspPreLoadService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Headers are written before the access check, so they are already on the response when the
     * check throws AccessDeniedException.
     */
    protected ModelAndView handleGetIndex(Locale locale, String targetView, HttpServletResponse response) {
        addSecurityHeaders(response::addHeader);

        if (!AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        // The snapshot is read before the two-factor check because the error view receives it too.
        LicensingStateDto stateSnapshot = getLicensingStateDto();

        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot);
        }

        return modelAndViewFactory.create(targetView, false, null, stateSnapshot);
    }

    /**
     * A missing token counts as not pending, so a request with no user authentication goes on to
     * the target view.
     */
    protected boolean isTwoFaLoginPending() {
        UserAuthenticationToken token = AuthenticationInfoService.getUserAuthentication();
        return token != null && token.getTwoFaLoginStatus() == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING;
    }

    protected ModelAndView getTwoFaLoginPendingView(LicensingStateDto stateSnapshot) {
        return modelAndViewFactory.create("error", true, null, stateSnapshot);
    }

    /**
     * Only LicensingManagementException is caught: it is reported to the main alerter and the
     * method returns null, which callers pass straight to the view factory. Other exceptions
     * propagate to the caller.
     */
    protected LicensingStateDto getLicensingStateDto() {
        LicensingStateDto stateSnapshot = null;

        try {
            stateSnapshot = MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService.getStateSnapshot()
                    : licensingManagement.getStateSnapshot();
        } catch (LicensingManagementException e) {
            alerter.error(e);
        }

        return stateSnapshot;
    }

    /**
     * Takes AddHeaderAware so callers choose the writer: the page controllers pass
     * response::addHeader, setDefaultHeaders passes setHeader, which replaces any existing value.
     */
    protected static void addSecurityHeaders(AddHeaderAware response) {
        addContentSecurityPolicyHeaderCustom(response);
        HttpHeaderUtils.addStrictTransportSecurityHeader(response);
        HttpHeaderUtils.addXssProtectionHeaders(response);
    }

    /**
     * Accepts any object. Tomcat's ExpiresFilter wrapper is tested first and gets its own
     * setHeader call; any other HttpServletResponse is handled by the second branch. Objects of
     * any other type receive no headers and cause no error.
     */
    public static void setDefaultHeaders(Object response) {
        if (response instanceof ExpiresFilter.XHttpServletResponse) {
            addSecurityHeaders((name, value) -> ((ExpiresFilter.XHttpServletResponse) response).setHeader(name, value));
        } else if (response instanceof HttpServletResponse) {
            addSecurityHeaders((name, value) -> ((HttpServletResponse) response).setHeader(name, value));
        }
    }

    // Builds the CSP header: scripts need the per-request nonce, and the chat/help desk hosts are allowed
    private static void addContentSecurityPolicyHeaderCustom(AddHeaderAware response) {
        // The nonce comes from the current call context; inline scripts run only if they carry
        // this same nonce, so it must match what the rendered page uses.
        String nonce = CallContext.getNonce();
        String zendeskHost = VersionService.getProductVersion().getZendeskHost();

        // The product version's help desk host is appended to the img, connect and frame
        // directives; scripts and styles may come only from self, the fixed hosts listed, and, for
        // scripts, the nonce.
        String cspValue = "default-src 'self';" +
                "script-src 'self' 'unsafe-eval' 'nonce-" + nonce + "' https://www.vendor.example cdn.zopim.com v2.zopim.com static.zdassets.com ekr.zdassets.com;" +
                "style-src 'self' 'unsafe-inline' https://www.vendor.example fonts.googleapis.com;" +
                "img-src 'self' data: https://www.vendor.example static.zdassets.com v2.zopim.com " + zendeskHost + ";" +
                "connect-src 'self' https://www.vendor.example static.zdassets.com ekr.zdassets.com v2.zopim.com wss://widget-mediator.zopim.com " + zendeskHost + ";" +
                "frame-src 'self' " + zendeskHost + ";" +
                "media-src 'self' static.zdassets.com;" +
                "font-src 'self' fonts.gstatic.com static.zdassets.com;" +
                "frame-ancestors 'self';" +
                "object-src 'none'; " +
                "base-uri 'none';";
        response.addHeader(CONTENT_SECURITY_POLICY, cspValue);
    }

}
