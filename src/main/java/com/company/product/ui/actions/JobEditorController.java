/*
 * Serves the job editor page at /jobEditor on GET. It adds security headers, rejects users who
 * cannot view the tenant and returns the two-factor pending view while that step is open. It then
 * parses the action parameter and, for create or edit, checks the permission for the requested job
 * type. Last, it reads the replica and recovered VM suffix settings into the view model.
 */
package com.company.product.ui.actions;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.ui.layout.DefaultModelAndView;
import com.company.product.utils.CollectionUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/jobEditor")
public class JobEditorController extends AbstractController {

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(HttpServletRequest request, HttpServletResponse response) {
		addSecurityHeaders(response::addHeader);

		if (!AuthenticationInfoService.canViewTenant())
			throw new AccessDeniedException(Lang.get("common.no.access"));

		LicensingStateDto stateSnapshot = getLicensingStateDto();

		if (isTwoFaLoginPending())
			return getTwoFaLoginPendingView(stateSnapshot);

		String actionString = request.getParameter("action");
		// valueOf needs the parameter to match a constant name exactly: a missing action gives
		// NullPointerException and an unknown one IllegalArgumentException, both before any view
		// is built.
		ApiConstants.JOB_EDITOR_ACTION action = ApiConstants.JOB_EDITOR_ACTION.valueOf(actionString);
		// Only EDIT and CREATE are checked against the job type; any other action reaches the view
		// without a per-job permission check.
		if (action == ApiConstants.JOB_EDITOR_ACTION.EDIT || action == ApiConstants.JOB_EDITOR_ACTION.CREATE) {
			String jobType = request.getParameter("jobType");
			// CREATE asks canCreateJob and EDIT asks canEditJob, both with the jobType parameter
			// as given, which may be null.
			boolean hasPermission = action == ApiConstants.JOB_EDITOR_ACTION.CREATE
					? JobSecurityCheckService.canCreateJob(jobType)
					: JobSecurityCheckService.canEditJob(jobType);
			if (!hasPermission)
				throw new AccessDeniedException(Lang.get("common.no.access"));
		}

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

		return modelAndViewFactory.create("jobEditorView", false, CollectionUtils.map("jobReplicaVmSuffix",
				DefaultModelAndView.encodeObject(jobReplicaVmSuffix), "jobRecoveredVmSuffix", DefaultModelAndView.encodeObject(jobRecoveredVmSuffix)), stateSnapshot);
	}
}
