/*
 * Declares the event type error.rtrn3, which is raised at warning or info severity rather than
 * error or warning. It is filed under one job's id, but its title and text name a second, recovery
 * job. It also links a source item and a replica VM by their inventory ids.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "error.rtrn3" raised by the job run engine.
 */
@EventObject(uuid = "977233929601E78E7D48E0929A5817AF", id = "error.rtrn3", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class EventRtrn3 extends AbstractJobEvent {

    public EventRtrn3(final Job job, final Job recoveryJob, final Identifiable sourceItem, final Identifiable replicaVm) {
        // The event is filed under job, not recoveryJob, so the recovery job appears only by name.
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceItem), InventoryTypeService.toVid(replicaVm));
        setL7Title("vmware.event.real.time.replication.rtrn3.title", recoveryJob.getName());
        // The text arguments run in this order: recovery job name, source item name, replica VM
        // name.
        setL7Description("vmware.event.real.time.replication.rtrn3.text", recoveryJob.getName(), sourceItem.getName(), replicaVm.getName());
    }
}
