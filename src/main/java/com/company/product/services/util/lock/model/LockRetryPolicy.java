package com.company.product.services.util.lock.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * How a refused lock is retried: up to count more times, delay milliseconds apart, giving up early
 * when the stop listener is stopped.
 */
@Getter
@ToString
@AllArgsConstructor
public class LockRetryPolicy {

	/**
	 * One try, no retries.
	 */
	public static final LockRetryPolicy ZERO = new LockRetryPolicy(0, 0, null);

	private final int count;
	private final int delay;
	@N
	private final StopListener stopListener;
}
