/*
 * Tells the job execution framework which logical steps an Oracle RMAN job passes through; only
 * backup jobs get a step list.
 */
package com.company.product.hypervisors.oraclerman.job.executionStep.integration;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class OracleRmanJobExecutionStepIntegration implements JobExecutionStepIntegration
{

	@Override
	public List<LogicalStep.STEP> getLogicalSteps(final Job.TYPE jobType, final String sourceVid)
	{

		// Backup is the only handled case, and every other job type falls through to null, so
		// callers must handle a null list. The backup branch resolves the source type from its vid
		// before building the list, which is always INIT, DATA_TRANSFER, COMPLETE in that order.
		switch (jobType)
		{
			case BACKUP:
				final HasTypeId type = InventoryTypeService.getTypeInfoFromVid(sourceVid).getType();
				return getBackupLogicalSteps(type);
		}
		return null;
	}

	private List<LogicalStep.STEP> getBackupLogicalSteps(final HasTypeId type)
	{
		return CollectionUtils.arl(LogicalStep.STEP.INIT, LogicalStep.STEP.DATA_TRANSFER, LogicalStep.STEP.COMPLETE);
	}

}
