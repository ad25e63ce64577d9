/*
 * Result of the differential-mode choice: the tracking mode, the fallback action and two run
 * flags, read only through getters once built.
 */
package com.company.product.services.job.run.processing.service.differential.call;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.services.core.request.Response;

public class GetDifferentialModeResponse extends Response {

	private JobConstants.DIFF_TRACKING_MODE differentialTrackingMode;
	private JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction;
	private boolean resetHypervisorBeforeRun;
	private boolean doNotRetryAfterRun;

	/**
	 * Preset for no tracking: mode NONE, fallback FAIL, no hypervisor reset, doNotRetryAfterRun
	 * false and result FINISHED. The constructor already sets that result before setResult repeats
	 * it.
	 */
	public static GetDifferentialModeResponse none() {
		return (GetDifferentialModeResponse) new GetDifferentialModeResponse(
				JobConstants.DIFF_TRACKING_MODE.NONE,
				JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL,
				false, false)
				.setResult(RESULT.FINISHED);
	}

	/**
	 * Leaves both enums null, both flags false and the result at whatever Response defaults to,
	 * since only the four-argument constructor sets FINISHED. No setters exist to fill the fields
	 * later.
	 */
	public GetDifferentialModeResponse() {
	}

	public GetDifferentialModeResponse(
			JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
			JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
			boolean resetHypervisorBeforeRun, boolean doNotRetryAfterRun) {
		this.differentialTrackingMode = differentialTrackingMode;
		this.differentialTrackingFallbackAction = differentialTrackingFallbackAction;
		this.resetHypervisorBeforeRun = resetHypervisorBeforeRun;
		this.doNotRetryAfterRun = doNotRetryAfterRun;
		this.setResult(RESULT.FINISHED);
	}

	public JobConstants.DIFF_TRACKING_MODE getDifferentialTrackingMode() {
		return differentialTrackingMode;
	}

	public JobConstants.DIFF_TRACKING_FALLBACK_ACTION getDifferentialTrackingFallbackAction() {
		return differentialTrackingFallbackAction;
	}

	public boolean isDoNotRetryAfterRun() {
		return doNotRetryAfterRun;
	}

	public boolean isResetHypervisorBeforeRun() {
		return resetHypervisorBeforeRun;
	}

	@Override
	public String toString() {
		return "GetDifferentialModeResponse{" +
				"differentialTrackingMode=" + differentialTrackingMode +
				", differentialTrackingFallbackAction=" + differentialTrackingFallbackAction +
				", resetHypervisorBeforeRun=" + resetHypervisorBeforeRun +
				", doNotRetryAfterRun=" + doNotRetryAfterRun +
				'}';
	}
}
