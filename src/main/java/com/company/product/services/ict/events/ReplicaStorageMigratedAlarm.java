/*
 * Persistent job event for a replica whose disks moved to other storages. The constructor stores
 * the source's id and type uuid, the job info, the related vid of a non-null source, and then the
 * title and description keys with the replica name. The mappings of the moved components are
 * attached afterwards through the chained setter. The job must not be null, since its id and name
 * are read.
 */
package com.company.product.services.ict.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import java.util.ArrayList;
import java.util.List;

/**
 * Disks of the replica of a job object were moved to other storages; the mappings follow them.
 */
@EventObject(
        id = "ict.replica.storage.migrated",
        uuid = "413C88AF5E16454F81E87D1BD6279286",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING
        }
)
public class ReplicaStorageMigratedAlarm extends AbstractJobEvent implements ParameterAware {

    private Long lParam;
    private Long rParam;

    // The left parameter is the item id and the right one is the uuid of its type.
    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    private void setParameters(Identifiable item) {
        if (item != null) {
            TypeInfo type = InventoryTypeService.getTypeInfoFromInstance(item);
            this.lParam = item.getId();
            this.rParam = type == null ? null : type.getTypeUuid();
        }
    }

    // Starts as an empty list. The getter returns this same list, so callers may add to it, and
    // the setter replaces it with the list given, null included.
    private List<ComponentMapping> migratedComponentMappings = new ArrayList<>();

    public ReplicaStorageMigratedAlarm(Job job, Identifiable source, String replicaName) {
        setParameters(source);
        setJobInfo(EventJobInfo.create(job.getId()));
        // A null source gets no related vid and, through setParameters, no parameters; the title
        // and description are still set.
        if (source != null) {
            setRelatedVids(InventoryTypeService.toVid(source));
        }
        setL7Title("notification.ict.replica.storage.migrated.title", replicaName);
        setL7Description("notification.ict.replica.storage.migrated.text", replicaName, job.getName());
    }

    public List<ComponentMapping> getMigratedComponentMappings() {
        return migratedComponentMappings;
    }

    // Keeps the given list itself, not a copy, and returns this for chaining.
    public ReplicaStorageMigratedAlarm setMigratedComponentMappings(List<ComponentMapping> migratedComponentMappings) {
        this.migratedComponentMappings = migratedComponentMappings;
        return this;
    }

}
