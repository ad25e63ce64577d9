/*
 * Serves the multi-tenant dashboard at /mt. It requires multitenancy mode and returns the
 * two-factor pending view while that step is open. It then tries to send a CRM bundle for the
 * logged user and picks the new or old dashboard view by a license property.
 */
package com.company.product.ui.actions;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.registration.core.RegistrationService;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/mt")
public class MtDashboardController extends AbstractController {

	@Autowired private RegistrationService registrationService;
	
	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
		addSecurityHeaders(response::addHeader);

		// Outside multitenancy mode the request fails with IllegalArgumentException carrying a
		// localized message.
		if (!MultitenancyInfoService.isMultitenancyModeEnabled())
			throw new IllegalArgumentException(Lang.get("common.no.mt"));

		LicensingStateDto stateSnapshot = getLicensingStateDto();

		if (isTwoFaLoginPending())
			return getTwoFaLoginPendingView(stateSnapshot);
			
		// Any failure while checking or sending the bundle is reported and ignored, so it never
		// blocks the dashboard; both calls get the false flag.
		try {
			User user = authenticationService.getLoggedUser();
			if (user != null && registrationService.isReadyToSendCrmBundle(user, false))
				registrationService.createAndSendCrmBundle(user, false);
		} catch (Exception e) {
			alerter.error(e);
		}

		// canDo defaults to false, so the new console view is used only when the license grants
		// the property.
		if (licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, false))
			return modelAndViewFactory.create("mtNewDashboardView", false, null, stateSnapshot);

		return modelAndViewFactory.create("mtDashboardView", false, null, stateSnapshot);
	}
}
