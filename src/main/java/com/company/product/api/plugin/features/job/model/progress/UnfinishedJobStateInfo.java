package com.company.product.api.plugin.features.job.model.progress;


/**
 * Report of a job that still runs.
 */
public interface UnfinishedJobStateInfo extends JobStateInfo {

	/**
	 * Progress in hundredths of a percent (10000 = 100%).
	 */
	Integer getProgress();

	String getMessage();
}
