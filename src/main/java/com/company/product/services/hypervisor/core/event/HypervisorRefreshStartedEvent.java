/*
 * Job event recording that a hypervisor refresh job started, declared with INFO severity only.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * The hypervisor refresh job has started
 */
@EventObject(
		uuid = "A1B2C3D4E5F67890123456789ABCDEF0",
		id = "hypervisors.common.event.refresh.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
		})
public class HypervisorRefreshStartedEvent extends AbstractJobEvent {

	// Takes no elapsed time, unlike the completed and failed events; the title key has no
	// arguments and the description receives only the job name, and job must be non-null.
	public HypervisorRefreshStartedEvent(Job job) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setL7Title("event.common.refresh.started.title");
		setL7Description("event.common.refresh.started.text",
				job.getName());
	}
}
