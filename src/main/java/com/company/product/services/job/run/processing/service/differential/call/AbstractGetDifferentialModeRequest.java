/*
 * Request base for choosing a differential tracking mode. It holds the source VM and job, retry
 * state, the plugin error history and the requested tracking job-option values, each set through a
 * setter that returns this for chaining. Nothing is validated or defaulted, so unset references
 * stay null and flags stay false.
 */
package com.company.product.services.job.run.processing.service.differential.call;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.Arrays;
import java.util.List;

public abstract class AbstractGetDifferentialModeRequest {

	private VirtualMachine sourceVm;
	private Job job;
	private boolean targetExists;
	private List<ExtendedCallResult.REASON> pluginCallErrorHistory;
	private boolean nextLastRetry;
	private boolean lastRetry;
	private int retryCount;

	//job options fields to serve differential mode
	private JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode;
	private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode;
	private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior;
	private EventConstants.ACTIVITY activity;
	/**
	 * Package-private, unlike the other fields, so classes in this package can read or set it
	 * directly.
	 */
	CommonConstants.HvType hvType;

	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Every setter returns the base type, so a chain started on a subclass loses the subclass type
	 * and needs a cast to reach subclass-only members.
	 */
	public AbstractGetDifferentialModeRequest setRetryCount(int retryCount) {
		this.retryCount = retryCount;
		return this;
	}

	public boolean isTargetExists() {
		return targetExists;
	}

	public AbstractGetDifferentialModeRequest setTargetExists(boolean targetExists) {
		this.targetExists = targetExists;
		return this;
	}

	public VirtualMachine getSourceVm() {
		return sourceVm;
	}

	public AbstractGetDifferentialModeRequest setSourceVm(VirtualMachine sourceVm) {
		this.sourceVm = sourceVm;
		return this;
	}

	public Job getJob() {
		return job;
	}

	public AbstractGetDifferentialModeRequest setJob(Job job) {
		this.job = job;
		return this;
	}

	/**
	 * Read through getLastRetry rather than an is-prefix, unlike the other boolean getters.
	 */
	public boolean getLastRetry() {
		return lastRetry;
	}

	public AbstractGetDifferentialModeRequest setLastRetry(boolean lastRetry) {
		this.lastRetry = lastRetry;
		return this;
	}

	public List<ExtendedCallResult.REASON> getPluginCallErrorHistory() {
		return pluginCallErrorHistory;
	}

	public AbstractGetDifferentialModeRequest setPluginCallErrorHistory(
			List<ExtendedCallResult.REASON> pluginCallErrorHistory) {
		// The list is stored as given, not copied, so later changes the caller makes to it show up
		// here.
		this.pluginCallErrorHistory = pluginCallErrorHistory;
		return this;
	}

	public boolean isNextLastRetry() {
		return nextLastRetry;
	}

	public AbstractGetDifferentialModeRequest setNextLastRetry(boolean nextLastRetry) {
		this.nextLastRetry = nextLastRetry;
		return this;
	}

	public JobOptions.DIFFERENTIAL_TRACKING_MODE getRequestedMode() {
		return requestedMode;
	}

	public AbstractGetDifferentialModeRequest setRequestedMode(JobOptions.DIFFERENTIAL_TRACKING_MODE requestedMode) {
		this.requestedMode = requestedMode;
		return this;
	}

	public JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE getRequestedFallbackMode() {
		return requestedFallbackMode;
	}

	public AbstractGetDifferentialModeRequest setRequestedFallbackMode(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE requestedFallbackMode) {
		this.requestedFallbackMode = requestedFallbackMode;
		return this;
	}

	public JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR getRequestedFallbackBehavior() {
		return requestedFallbackBehavior;
	}

	public AbstractGetDifferentialModeRequest setRequestedFallbackBehavior(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR requestedFallbackBehavior) {
		this.requestedFallbackBehavior = requestedFallbackBehavior;
		return this;
	}

	public EventConstants.ACTIVITY getActivity() {
		return activity;
	}

	public AbstractGetDifferentialModeRequest setActivity(EventConstants.ACTIVITY activity) {
		this.activity = activity;
		return this;
	}

	public CommonConstants.HvType getHvType() {
		return hvType;
	}

	public AbstractGetDifferentialModeRequest setHvType(CommonConstants.HvType hvType) {
		this.hvType = hvType;
		return this;
	}

	/**
	 * Reports only the retry state, error history and activity, under the label
	 * GetDifferentialModeRequest. Arrays.asList wraps the whole list as one element, so a history
	 * of A and B prints as [[A, B]] and a null history prints as [null] rather than failing.
	 */
	@Override
	public String toString() {
		return "GetDifferentialModeRequest{" +
				" pluginCallErrorHistory=" + Arrays.asList(pluginCallErrorHistory).toString() +
				", lastRetry=" + lastRetry +
				", nextLastRetry=" + nextLastRetry +
				", retryCount=" + retryCount +
				", activity=" + activity +
				'}';
	}
}
