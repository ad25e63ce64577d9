/*
 * Sends a warning event about a recovered VM for a job object, swallowing every failure so that
 * callers are never interrupted.
 */
package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError456;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RecoveredVmInventorySkipNotifier {

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

	public void notifyRecoveredVmNotAccounted(JobObject jobObject, String recoveredVmName) {
		try {
			JobObject jo = gr.reattach(jobObject);
			Job job = jo.getJob();
			Identifiable sourceItem = (Identifiable) InventoryUtils.get(
					gr, jo.getSourceVid());
			// A job object with no job, or a source vid that resolves to null in inventory, is
			// skipped without any event.
			if (job == null || sourceItem == null)
				return;

			alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION,
					new EventError456(job, sourceItem, recoveredVmName));
		} catch (Throwable t) {
			reportSilently(t);
		}
	}

	/**
	 * Logs the failure through the alerter. If logging itself throws, that is dropped too, so
	 * nothing escapes notifyRecoveredVmNotAccounted.
	 */
	private void reportSilently(Throwable t) {
		try {
			alerter.error(t);
		} catch (Throwable e) {
		}
	}
}
