package com.company.product.api.plugin.features.job.model;


/**
 * A job a plugin runs.
 */
public interface Job {

	enum JobState {
		RUNNING, DATA_COPY, SUCCEEDED, FAILED, STOPPED
	}

	String getName();

	String getUuid();
}
