/*
 * Serves the job dashboard page at /main on GET. The handler adds security headers and refuses
 * users who cannot view the tenant. It returns the two-factor pending view while that login step
 * is open. Otherwise it reads the replica and recovered VM suffix settings and passes them to the
 * view along with the licensing snapshot.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.ui.layout.DefaultModelAndView;
import com.company.product.utils.CollectionUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/main")
public class JobDashboardController extends AbstractController {

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
		addSecurityHeaders(response::addHeader);

		if (!AuthenticationInfoService.canViewTenant())
			throw new AccessDeniedException(Lang.get("common.no.access"));

		// The snapshot is read before the two-factor check because both the pending view and the
		// dashboard view are built with it.
		LicensingStateDto stateSnapshot = getLicensingStateDto();

		if (isTwoFaLoginPending())
			return getTwoFaLoginPendingView(stateSnapshot);

		// Each setting is read inside a RunAsClosure run by runAsMasterSystemNoException, and the
		// returned value is cast to String.
		String jobReplicaVmSuffix = new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T) settingsService.getValue("system.job.replica.vm.suffix");
			}
		}.runAsMasterSystemNoException();
		String jobRecoveredVmSuffix = new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T) settingsService.getValue("system.job.recovered.vm.suffix");
			}
		}.runAsMasterSystemNoException();

		// Both suffixes pass through DefaultModelAndView.encodeObject before they enter the model
		// map under their own names.
		return modelAndViewFactory.create("jobDashboardView", false, CollectionUtils.map("jobReplicaVmSuffix",
				DefaultModelAndView.encodeObject(jobReplicaVmSuffix), "jobRecoveredVmSuffix", DefaultModelAndView.encodeObject(jobRecoveredVmSuffix)), stateSnapshot);
	}
}
