/*
 * Carries the VM vids and licence limits for a usage check, built through chained setters that
 * each return this.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.api.licensing.LicensingConstants;

import java.util.List;

public class CheckLimitedMonitoringItemUsageRequest {
	private List<String> vmVids;
	/**
	 * The limits are boxed Integers, so each stays null until set.
	 */
	private Integer socketLimit;
	private Integer vmLimit;
	private Integer globalSocketLimit;
	/**
	 * Primitive, so it is false when never set.
	 */
	private boolean workloadLicense;
	private LicensingConstants.LIMIT_MODE limitMode;

	public List<String> getVmVids() {
		return vmVids;
	}

	public CheckLimitedMonitoringItemUsageRequest setVmVids(List<String> vmVids) {
		this.vmVids = vmVids;
		return this;
	}

	public Integer getSocketLimit() {
		return socketLimit;
	}

	public CheckLimitedMonitoringItemUsageRequest setSocketLimit(Integer socketLimit) {
		this.socketLimit = socketLimit;
		return this;
	}

	public Integer getVmLimit() {
		return vmLimit;
	}

	public CheckLimitedMonitoringItemUsageRequest setVmLimit(Integer vmLimit) {
		this.vmLimit = vmLimit;
		return this;
	}

	public boolean isWorkloadLicense() {
		return workloadLicense;
	}

	public CheckLimitedMonitoringItemUsageRequest setWorkloadLicense(boolean workloadLicense) {
		this.workloadLicense = workloadLicense;
		return this;
	}

	/**
	 * Has no field of its own: the workloads limit is the VM limit, so setVmLimit sets both.
	 */
	public Integer getWorkloadsLimit() {
		return getVmLimit();
	}

	public Integer getGlobalSocketLimit() {
		return globalSocketLimit;
	}

	public CheckLimitedMonitoringItemUsageRequest setGlobalSocketLimit(Integer globalSocketLimit) {
		this.globalSocketLimit = globalSocketLimit;
		return this;
	}

	public LicensingConstants.LIMIT_MODE getLimitMode() {
		return limitMode;
	}

	public CheckLimitedMonitoringItemUsageRequest setLimitMode(final LicensingConstants.LIMIT_MODE limitMode) {
		this.limitMode = limitMode;
		return this;
	}

	/**
	 * True only when limitMode is LIMIT_MODE.VM; a null or any other mode gives false, because
	 * equals is called on the constant.
	 */
	public boolean isVmLimitMode() {
		return LicensingConstants.LIMIT_MODE.VM.equals(limitMode);
	}
}
