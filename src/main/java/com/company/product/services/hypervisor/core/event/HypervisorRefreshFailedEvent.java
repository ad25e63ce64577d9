/*
 * Job event recording that a hypervisor refresh job failed; like the completion event, it declares
 * INFO as its only severity.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

/**
 * The hypervisor refresh job has failed
 */
@EventObject(
		uuid = "C2F9E6A1B3D44587A91E56C3E1B72A4F",
		id = "hypervisors.common.event.refresh.failed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
		})
public class HypervisorRefreshFailedEvent extends AbstractJobEvent {

	// Links the event to the job by id and describes it with the job name and timeSpent, in
	// milliseconds, rendered through RenderingUtils; job must not be null.
	public HypervisorRefreshFailedEvent(Job job, Long timeSpent) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setL7Title("event.common.refresh.failed.title");
		setL7Description("event.common.refresh.failed.text",
				job.getName(),
				RenderingUtils.prettyMilliseconds(timeSpent));
	}
}
