/*
 * Builds the job event error131 about a source VM and a related inventory item di. When di is a
 * DiscoveryItem that MultiTenantUtils reports as assigned, the description uses the mt906 text;
 * otherwise it uses the error131 text. Both texts take the same arguments: di's toVid value, its
 * name and the display name of its inventory type.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "4028F38156C658700156C658702C0000", id = "error131", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError131 extends AbstractJobEvent {

    public EventError131(final Job job, Identifiable sourceVm, Identifiable di, JobTypeDescriptor descriptor) {
        // Stays false for any di that is not a DiscoveryItem, including null, because instanceof
        // is false for null.
        boolean isAssignDi = false;
        if (di instanceof DiscoveryItem) {
            DiscoveryItem discoItem = (DiscoveryItem) di;
            isAssignDi = MultiTenantUtils.isAssignedDiscoveryItem(discoItem);
        }

        // The type display name is looked up from di's runtime instance, so the description shows
        // the actual kind of item passed in.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(di);
        Object hostType = typeInfo.getDisplayName();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(di));
        setL7Title("notification.error131.title", descriptor.getName(true), sourceVm.getName());
        setL7Description(isAssignDi ? "notification.mt906.text" : "notification.error131.text", InventoryTypeService.toVid(di), di.getName(), hostType);
    }
}
