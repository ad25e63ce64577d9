package com.company.product.api.plugin.features.job.model.listeners;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import java.util.List;
import java.util.Set;

/**
 * Receives a job's state reports.
 */
public interface JobProgressListener {

	/**
	 * @return false when the report could not be applied
	 */
	boolean report(JobStateInfo state);

	JobStateInfo getLastReport();

	void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes, boolean isSource);

	/**
	 * The job's own steps (for example the phases of a transport) and their states. Listeners that do not
	 * record steps keep this default.
	 *
	 * @return false when the steps were not recorded
	 */
	default boolean reportLogicalSteps(List<LogicalStepInfo> logicalStepsInfo) {
		return false;
	}
}
