/*
 * Serves the monitoring page at /monitoring and falls back to the overview page for local tenants
 * whose license does not allow monitoring. It adds security headers, rejects users who cannot view
 * the tenant, loads a licensing snapshot and then picks the view.
 */
package com.company.product.ui.actions;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/monitoring")
@RequiredArgsConstructor
public class MonitoringController extends AbstractController {



	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
		addSecurityHeaders(response::addHeader);

		if (!AuthenticationInfoService.canViewTenant())
			throw new AccessDeniedException(Lang.get("common.no.access"));

		LicensingStateDto stateSnapshot = null;
		try {
			// Remote tenants read the snapshot through the pre-load service, others from licensing
			// management. A LicensingManagementException is reported and leaves the snapshot null,
			// and the page still renders with it.
			stateSnapshot = MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService.getStateSnapshot() : licensingManagement.getStateSnapshot();
		} catch (LicensingManagementException e) {
			alerter.error(e);
		}
	
		// && binds tighter than ||, so the fallback applies when the license is expired with its
		// grace period ended, or when monitoring creation is not allowed, but never for a remote
		// tenant.
		if ((licensingService.isExpiredLicense() && licensingService.isGracePeriodModeEnded()
				|| !licensingService.canDo(LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, false))	&&
				!MultitenancyInfoService.isRemoteTenant())
			return handleGetIndex(locale, "overviewView", response);

		return modelAndViewFactory.create("monitoringView", false, null, stateSnapshot);
	}
}
