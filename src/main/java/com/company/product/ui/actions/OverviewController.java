/*
 * Serves the overview page at /overview by delegating to handleGetIndex, after first trying to
 * send a CRM bundle for the logged user.
 */
package com.company.product.ui.actions;

import com.company.product.services.authentication.user.model.User;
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
@RequestMapping(value = "/overview")
public class OverviewController extends AbstractController {
	
	@Autowired private RegistrationService registrationService;
	

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response) {

		try {
			User user = authenticationService.getLoggedUser();
			// The bundle is sent only for a logged user on a local tenant whose readiness check
			// passes, with the true flag in both calls; remote tenants skip it.
			if (user != null && !MultitenancyInfoService.isRemoteTenant() && registrationService.isReadyToSendCrmBundle(user, true)) {
				registrationService.createAndSendCrmBundle(user, true);
			}
		} catch (Exception e) {
			// Any exception is reported and swallowed, so the overview renders either way.
			alerter.error(e);
		}

		return handleGetIndex(locale, "overviewView", response);
	}
}
