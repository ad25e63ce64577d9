/*
 * Holds how volatile objects are processed: a fixed processing type and stop-on-first-failure
 * flag, plus retry count, interval and interval factor. The retry values start at 0 and are set
 * through setters that return this, so calls can be chained.
 */
package com.company.product.services.util.volatiles.dto;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.ToString;

@ToString
public class VolatileObjectProcessingConfiguration {

	/**
	 * Shared by all users; the retry setters change an instance in place, so calling them on this
	 * constant changes it for everyone.
	 */
	public static final VolatileObjectProcessingConfiguration EMPTY = new VolatileObjectProcessingConfiguration(CommonConstants.VO_PROCESSING_TYPE.DEFAULT, true);

	@Getter private final CommonConstants.VO_PROCESSING_TYPE processingType;
	@Getter private final boolean stopOnFirstFailure;

	@Getter private int retryCount;
	@Getter private int retryInterval;
	@Getter private int retryIntervalFactor;

	public VolatileObjectProcessingConfiguration(CommonConstants.VO_PROCESSING_TYPE processingType, boolean stopOnFirstFailure) {
		this.processingType = processingType;
		this.stopOnFirstFailure = stopOnFirstFailure;
	}

	public VolatileObjectProcessingConfiguration setRetryCount(final int retryCount) {
		this.retryCount = retryCount;
		return this;
	}

	public VolatileObjectProcessingConfiguration setRetryInterval(final int retryInterval) {
		this.retryInterval = retryInterval;
		return this;
	}

	public VolatileObjectProcessingConfiguration setRetryIntervalFactor(final int retryIntervalFactor) {
		this.retryIntervalFactor = retryIntervalFactor;
		return this;
	}
}
