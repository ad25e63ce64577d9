package com.company.product.api.plugin.features.job.model.listeners;


/**
 * Tells a running job whether it was asked to stop.
 */
public interface JobStopListener {

	boolean isStopped();
}
