package com.company.product.api.plugin.features.job;

import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;

/**
 * Runs plugin jobs (backup, replication, recovery, backup copy).
 */
public interface JobService {

	/**
	 * Runs the job of the request and reports through the request's listeners.
	 */
	ExtendedCallResult execute(ExecuteJobRequest request) throws GenericException;

	/**
	 * Releases what the last execute of the job still holds.
	 */
	CallResult close(CloseJobRequest request) throws GenericException;

	/**
	 * Removes the job's leftovers recorded in its custom state.
	 */
	CallResult cleanup(CleanupJobRequest request) throws GenericException;
}
