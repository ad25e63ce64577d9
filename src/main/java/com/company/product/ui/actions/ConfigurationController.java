/*
 * Serves GET /configuration. It applies the shared steps plus a second access check for the master
 * tenant's configuration page. The page load also triggers registration reporting: for a logged-in
 * user on a local tenant whose CRM bundle is ready, it sends that bundle and a product usage
 * bundle, then schedules the next CRM send.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.productusage.core.ProductUsageService;
import com.company.product.services.registration.core.RegistrationService;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/configuration")
public class ConfigurationController extends AbstractController {

    @Autowired
    private RegistrationService registrationService;

    @Autowired
    private ProductUsageService productUsageService;

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
        addSecurityHeaders(response::addHeader);

        if (!AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        // Checked after the general tenant check; both failures raise the same
        // AccessDeniedException message.
        if (!AuthenticationInfoService.canAccessConfigurationPageForMasterTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        LicensingStateDto stateSnapshot = getLicensingStateDto();

        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot);
        }

        // Any exception from the reporting block is only reported to the alerter, so reporting
        // problems never stop the page from rendering.
        try {
            //send CRM/ProductUsage bundles if needed
            User user = authenticationService.getLoggedUser();

            if (user != null) {
                // Remote tenants never send bundles; the remote check runs before
                // isReadyToSendCrmBundle, so registration is not queried for them.
                if (!MultitenancyInfoService.isRemoteTenant() && registrationService.isReadyToSendCrmBundle(user, false)) {
                    // Order is CRM bundle, then product usage bundle, then the 24-hour reschedule.
                    // If an earlier call throws, the later ones are skipped for this request.
                    registrationService.createAndSendCrmBundle(user, false);
                    productUsageService.sendProductUsageBundle(false);
                    registrationService.scheduleSendCrmBundleIn24h(user);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }

        return modelAndViewFactory.create("configurationView", false, null, stateSnapshot);
    }

}
