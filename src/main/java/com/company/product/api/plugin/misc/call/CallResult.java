package com.company.product.api.plugin.misc.call;


/**
 * Outcome of a plugin call.
 */
public interface CallResult {

	enum RESULT {
		OK, FAILED, STOPPED
	}

	RESULT getResult();

	/**
	 * Whether the caller may repeat a call that did not succeed.
	 */
	boolean canRetry();
}
