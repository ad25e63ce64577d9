package com.company.product.services.core.progress;

/**
 * Tells a long running piece of work whether it should stop.
 */
public interface StopListener {

	boolean isStopped();
}
