package com.company.product.api.plugin.features.job.model.progress;

import com.company.product.api.plugin.features.job.model.Job;

/**
 * A state report of a job.
 */
public interface JobStateInfo {

	Job.JobState getState();
}
