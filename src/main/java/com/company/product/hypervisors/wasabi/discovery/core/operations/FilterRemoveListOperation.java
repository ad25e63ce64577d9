/*
 * Keeps inventory items out of a removal plan while a Wasabi backup repository still points at
 * them. The plan maps each type to the set of ids due for removal, and it is changed in place.
 * removeAdditionalItems takes every Wasabi repository's current bucket and, when it differs, its
 * desired bucket, and passes each to removeFromList. removeFromList takes the item out of its
 * type's set, then climbs to its parent and takes that out too, as long as each step finds the
 * item in the plan. Each spared item is logged with the repository name as the reason.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component("WasabiFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {
    @Override
    protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        List<BackupRepository> backupRepositories =
                gr.getMultipleByAttribute(BackupRepository.class, null, "type", BackupRepository.TYPE.WASABI);
        for (BackupRepository backupRepository : backupRepositories) {
            WasabiBucket bucket = backupRepository.getWasabiBucket();
            WasabiBucket bucketDesired = backupRepository.getWasabiBucketDesired();
            // The current bucket is always spared when the repository has one.
            if (bucket != null) {
                String bucketVid = InventoryTypeService.toVid(bucket);
                String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
                removeFromList(bucketVid, plannedForRemoval, reason);
            }
            // The desired bucket is checked only when there is no current bucket or its id
            // differs, so one bucket is never walked twice; if both have id 7, only the first call
            // runs.
            if (bucketDesired != null && (bucket == null || !bucket.getId().equals(bucketDesired.getId()))) {
                String bucketDesiredVid = InventoryTypeService.toVid(bucketDesired);
                String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
                removeFromList(bucketDesiredVid, plannedForRemoval, reason);
            }
        }
    }

    @Override
    protected void removeFromList(final String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
        if (vid == null || plannedForRemoval == null) {
            return;
        }

        // Each pass takes one vid off the work queue and adds at most one parent, so the queue
        // never holds more than one entry.
        List<String> vidList = new ArrayList<>(1);
        String currentVid = vid;
        vidList.add(currentVid);

        do {
            currentVid = vidList.get(0);
            vidList.remove(0);
            if (currentVid == null) {
                continue;
            }
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
            // If the item's type has nothing planned, the pass skips it and queues no parent,
            // which ends the walk.
            Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }
            Identifiable item = (Identifiable)InventoryUtils.get(gr, currentVid);
            if (item == null || !(item instanceof Hierarchical)) {
                continue;
            }
            // The parent is queued only when this id was actually in the plan. If a bucket and its
            // region are both planned, both are spared; if the region is not planned, the walk
            // stops at the bucket.
            if (candidates.remove(item.getId())) {
                alerter.l7info(Options.prefixedBy(item),
                               currentVid.equals(vid) ?
                                       "wasabi.services.discovery.ict.sparing1" : "wasabi.services.discovery.ict.sparing4", reason);
                Identifiable parent = (Identifiable)((Hierarchical)item).getParent();
                if (parent != null) {
                    vidList.add(InventoryTypeService.toVid(parent));
                }
            }
        } while (vidList.size() > 0);
    }
}
