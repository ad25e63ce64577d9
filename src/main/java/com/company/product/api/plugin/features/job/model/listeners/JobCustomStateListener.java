package com.company.product.api.plugin.features.job.model.listeners;


/**
 * Stores the custom state a job reports so that its next run can resume from it.
 */
public interface JobCustomStateListener {

	boolean report(byte[] customState);
}
