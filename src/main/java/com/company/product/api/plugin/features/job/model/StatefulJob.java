package com.company.product.api.plugin.features.job.model;


/**
 * A job that keeps a custom state between its runs (resume after failure, cleanup).
 */
public interface StatefulJob extends Job {

	byte[] getCustomState();

	StatefulJob setCustomState(byte[] customState);
}
