/*
 * Declares the event type error.rtr29, a persisted job event at error or warning severity. It ties
 * one job to a source VM and an ESX host, and fills its texts from the job type descriptor and the
 * names of both objects.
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
 * Event "error.rtr29" raised by the job run engine.
 */
@EventObject(uuid = "41AB3DF5FAA1EDA51BAE26D182B0DB7E", id = "error.rtr29", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventRtr29 extends AbstractJobEvent {

    public EventRtr29(final Job job, final Identifiable sourceVm, final JobTypeDescriptor descriptor, final Identifiable esxHost) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Both objects are linked by their inventory ids, the source VM first and the host second.
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(esxHost));
        // The title takes two arguments: the descriptor name from getName(true), then the VM name.
        setL7Title("vmware.event.real.time.replication.rtr29.title", descriptor.getName(true), sourceVm.getName());
        // The text takes three arguments in this order: VM name, host name, then the descriptor's
        // source object from getSourceObject(false).
        setL7Description("vmware.event.real.time.replication.rtr29.text", sourceVm.getName(), esxHost.getName(), descriptor.getSourceObject(false));
    }
}
