package com.company.product.api.plugin.features.job.model.progress;


/**
 * Final report of a job.
 */
public interface FinishedJobStateInfo extends JobStateInfo {

	/**
	 * Why the job did not succeed; null on success.
	 */
	String getReason();
}
