/*
 * Job event recording that a hypervisor refresh job finished, with INFO as its only declared
 * severity.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

/**
 * The hypervisor refresh job has completed
 */
@EventObject(
		uuid = "9F42E61D7A0B4D2BA1E8A52D2C3147A0",
		id = "hypervisors.common.event.refresh.completed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
		})
public class HypervisorRefreshCompletedEvent extends AbstractJobEvent {

	// The event is tied to the job through its id, and the description shows the job name and the
	// elapsed time formatted by RenderingUtils; job must be non-null, since its id and name are
	// read.
	public HypervisorRefreshCompletedEvent(Job job, Long timeSpent) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setL7Title("event.common.refresh.completed.title");
		setL7Description("event.common.refresh.completed.text",
				job.getName(),
				RenderingUtils.prettyMilliseconds(timeSpent));
	}
}
