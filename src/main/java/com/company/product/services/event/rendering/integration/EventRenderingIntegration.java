package com.company.product.services.event.rendering.integration;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * The per-hypervisor wording of job events: the names of the job type, its actions and its
 * objects for an activity (the source item, given by vid, may change the wording).
 */
public interface EventRenderingIntegration {

	JobTypeDescriptor describe(EventConstants.ACTIVITY activity, @N String sourceVid);
}
