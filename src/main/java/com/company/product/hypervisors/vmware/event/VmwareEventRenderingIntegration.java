package com.company.product.hypervisors.vmware.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Component;

/**
 * The wording of VMware job events: virtual machines on ESXi hosts, their disks, snapshots and
 * datastores, with the VMware job type titles (keys prefixed "vmWare").
 */
@Component
public class VmwareEventRenderingIntegration extends AbstractEventRenderingIntegration {

	@Override
	public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, @N String sourceVid) {
		return describe(activity, "vmWare", "common.vm", "common.vm", "common.disk", "common.snapshot", "common.datastore", "common.host");
	}
}
