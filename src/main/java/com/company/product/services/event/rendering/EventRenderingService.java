/*
 * Chooses who words a job event: for a hypervisor type other than NONE, the rendering integration
 * registered under that type, otherwise a shared generic renderer built on common keys. The source
 * vid is passed through unchanged so a renderer may vary the wording by item.
 */
package com.company.product.services.event.rendering;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.event.rendering.integration.EventRenderingIntegration;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The wording of job events for an activity and hypervisor: the hypervisor's rendering
 * integration when there is one, else generic wording (virtual machines, disks, snapshots).
 */
@Service
public class EventRenderingService {

	@Autowired
	private IntegrationLocatorService integrationLocatorService;

	/**
	 * Generic wording, for activities that are not about a hypervisor.
	 */
	private static final class GenericRendering extends AbstractEventRenderingIntegration {
		@Override
		public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, @N String sourceVid) {
			// The same common keys are used for every activity and any source vid.
			return describe(activity, "common", "common.vm", "common.vm", "common.disk", "common.snapshot", "common.datastore", "common.host");
		}
	}

	/**
	 * Holds no fields of its own, so one instance is shared by all calls.
	 */
	private static final GenericRendering GENERIC = new GenericRendering();

	public JobTypeDescriptor describe(EventConstants.ACTIVITY activity) {
		// No hypervisor and no source item.
		return GENERIC.describe(activity, null);
	}

	public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, @N CommonConstants.HvType hvType) {
		return describe(activity, hvType, null);
	}

	public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, @N CommonConstants.HvType hvType, @N String sourceVid) {
		if (hvType != null && hvType != CommonConstants.HvType.NONE) {
			IntegrationHolder<EventRenderingIntegration> holder = integrationLocatorService.getIntegrations(EventRenderingIntegration.class);
			// Checking the keys first lets a hypervisor without an integration fall back to
			// generic wording here instead of relying on what get does for a missing key.
			EventRenderingIntegration integration = holder.getIntegrationKeys().contains(hvType) ? holder.get(hvType) : null;
			if (integration != null) {
				return integration.describe(activity, sourceVid);
			}
		}
		return GENERIC.describe(activity, sourceVid);
	}
}
