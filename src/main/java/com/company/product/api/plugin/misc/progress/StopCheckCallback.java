package com.company.product.api.plugin.misc.progress;


/**
 * Asked by a long plugin call whether to stop.
 */
public interface StopCheckCallback {

	boolean isStopped();
}
