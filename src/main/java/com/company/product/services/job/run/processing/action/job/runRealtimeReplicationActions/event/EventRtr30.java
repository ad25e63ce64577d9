/*
 * Declares the event type error.rtr30, a persisted job event at error or warning severity. It ties
 * one job to a single source VM, and fills its texts from the job type descriptor and the VM name.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error.rtr30" raised by the job run engine.
 */
@EventObject(uuid = "C4A0AA7F550560DB5A816BA57BC2F695", id = "error.rtr30", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr30 extends AbstractJobEvent {

    public EventRtr30(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Only the source VM is linked by inventory id; no host takes part in this event.
        setRelatedVids(InventoryTypeService.toVid(sourceVm));
        setL7Title("vmware.event.real.time.replication.rtr30.title", descriptor.getName(true), sourceVm.getName());
        // The title gets the descriptor name, then the VM name. The text gets the VM name, then
        // the descriptor's source object.
        setL7Description("vmware.event.real.time.replication.rtr30.text", sourceVm.getName(), descriptor.getSourceObject(false));
    }
}
