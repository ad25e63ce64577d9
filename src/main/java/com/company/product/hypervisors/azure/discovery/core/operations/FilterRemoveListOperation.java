/*
 * Keeps items out of a removal plan while an Azure blob backup repository still points at them.
 * removeAdditionalItems loads every backup repository of the Azure blob type. For each one it
 * passes the current container, and the desired container when that differs, to removeFromList.
 * removeFromList takes the container's id out of its type's set in the plan, then climbs through
 * its parents and takes each of them out as well. The sets inside the map passed in are changed in
 * place, so the caller sees the reduced plan afterwards.
 */
package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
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

@Component("AzureFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

    @Override
    protected void removeAdditionalItems(final Map<HasTypeId, Set<Long>> plannedForRemoval) {
        List<BackupRepository> backupRepositories = gr.getMultipleByAttribute(BackupRepository.class,
                null,
                new Object[]{"type", BackupRepository.TYPE.AZURE_BLOB});

        for (BackupRepository backupRepository : backupRepositories) {
            AzureBlobContainer container = backupRepository.getContainer();
            AzureBlobContainer containerDesired = backupRepository.getContainerDesired();

            if (container != null) {
                String containerVid = InventoryTypeService.toVid(container);
                String reason = Lang.get("services.discovery.ict.reason5", new Object[]{backupRepository.getName()});
                removeFromList(containerVid, plannedForRemoval, reason);
            }

            // The desired container gets its own pass only when it differs by id from the current
            // one. A second pass over the same container would find its id already gone from the
            // plan and do nothing.
            if (containerDesired != null && (container == null || !container.getId().equals(containerDesired.getId()))) {
                String containerDesiredVid = InventoryTypeService.toVid(containerDesired);
                String reason = Lang.get("services.discovery.ict.reason5", new Object[]{backupRepository.getName()});
                removeFromList(containerDesiredVid, plannedForRemoval, reason);
            }
        }
    }

    @Override
    protected void removeFromList(final String vid, final Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {
        // Without a vid or a plan there is nothing to spare.
        if (vid == null || plannedForRemoval == null) {
            return;
        }

        String currentVid = vid;
        List<String> vidList = new ArrayList<>(1);
        vidList.add(currentVid);

        // Worklist walk upwards from the given vid. Each item found and removed from the plan adds
        // its parent's vid, so the list never holds more than one entry. For example, container C
        // and its parent P are both planned: C is removed and logged, then P is removed and
        // logged. If P's parent is not in the plan, the walk stops there.
        do {
            currentVid = vidList.getFirst();
            vidList.remove(0);

            if (currentVid != null) {
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
                // The plan is keyed by the inventory type decoded from the vid, and each value
                // holds the ids of that type planned for removal.
                Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());

                if (candidates != null && !candidates.isEmpty()) {
                    Identifiable item = (Identifiable) InventoryUtils.get(gr, currentVid);

                    // candidates.remove both checks membership and removes the id. A false result
                    // ends the walk at this item, so ancestors of an item that was not planned
                    // stay in the plan.
                    if (item != null && item instanceof Hierarchical && candidates.remove(item.getId())) {
                        // The first message key is used for the item that was asked for, the
                        // second for ancestors reached by the walk. Both carry the caller's
                        // reason.
                        alerter.l7info(Options.prefixedBy(item),
                                currentVid.equals(vid) ? "azure.services.discovery.ict.sparing1" :
                                        "azure.services.discovery.ict.sparing4", new Object[]{reason});

                        Identifiable parent = (Identifiable) ((Hierarchical) item).getParent();

                        if (parent != null) {
                            vidList.add(InventoryTypeService.toVid(parent));
                        }
                    }
                }
            }
        } while (vidList.size() > 0);
    }

}
