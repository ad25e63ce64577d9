/*
 * Builds a non-transient job event about a VM that the event's name describes as automatically
 * removed from a job. It stores the VM id and type UUID for the ParameterAware getters, and links
 * the event to the job and the VM's vid. It then fills a title and description that name the job's
 * source. That source text depends on the job type.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(
        id = "ict38",
        uuid = "3ACB5AF5D9514A80B8B2DD77CA40DB2E",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class VmAutoRemovedFromJobAlarm extends AbstractJobEvent implements ParameterAware {
    private Long objectId;
    private Long rParam;

    // The descriptor is only read for jobs that are not backup copy jobs, so it may be null for a
    // backup copy job.
    public VmAutoRemovedFromJobAlarm(Job job, Identifiable vm, JobTypeDescriptor descriptor) {
        TypeInfo vmType = InventoryTypeService.getTypeInfoFromInstance(vm);
        objectId = vm.getId();
        rParam = vmType.getTypeUuid();

        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(InventoryTypeService.toVid(vm));

        // Calling equals on the constant keeps a null job type from throwing; a null type simply
        // takes the descriptor branch. For example, a BACKUP_COPY job gives the title arguments
        // (vm name, Lang.get("common.backup")), and any other type gives (vm name,
        // descriptor.getSourceObject(false)).
        final Object sourceObject = Job.TYPE.BACKUP_COPY.equals(job.getType()) ? 
                Lang.get("common.backup") : descriptor.getSourceObject(false);
        setL7Title("notification.ict38.title", 
                vm.getName(),
                sourceObject
        );
        // The description uses the same source value as the title, computed once above.
        setL7Description("notification.ict38.text", sourceObject);
    }

    @Override
    public Long getLParam() {
        return objectId;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
