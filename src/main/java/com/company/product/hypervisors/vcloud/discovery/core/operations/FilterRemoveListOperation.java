/*
 * Spares an inventory item and its ancestors from a removal plan that maps each inventory type to
 * the ids planned for removal. removeFromList walks upward from the given VID through each item's
 * parent, deletes each visited item's id from its type's set, and logs why it was spared.
 * removeAdditionalItems leaves the plan unchanged.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

    @Autowired
    VappService vappService;
    @Autowired
    VirtualMachineService virtualMachineService;

    @Override
    protected void removeAdditionalItems(final Map<HasTypeId, Set<Long>> plannedForRemoval) {
    }

    /**
     * Remove from list the item with the given VID and all its parents (in inventory) recursively
     */
    @Override
    protected void removeFromList(final String vid, final Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {
        // A null VID or a null plan makes the call a no-op.
        if (vid == null || plannedForRemoval == null) {
            return;
        }
        String currentVid = vid;
        // The list acts as a one-slot queue: each step takes the only entry and adds at most one
        // parent, so it never holds more than one VID.
        final List<String> vidList = new ArrayList<>(1);
        Set<Long> candidates;
        vidList.add(currentVid);
        do {
            currentVid = vidList.get(0);
            vidList.remove(0);
            // continue in a do-while jumps straight to the loop test, and the list has just been
            // emptied, so this check and the next one end the walk.
            if (currentVid == null) {
                continue;
            }
            final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
            candidates = plannedForRemoval.get(typeInfo.getType());
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }
            final Identifiable item = (Identifiable) InventoryUtils.get(this.gr, currentVid);
            // The walk climbs only while the item is Hierarchical and its id was actually in the
            // plan. For example, if a VM and its vApp are planned but the vApp's parent is not,
            // the walk stops at that parent, and any planned ancestor above it stays planned.
            if ((item != null) && (item instanceof Hierarchical) && (candidates.remove(item.getId()))) {
                // The first message key is used for the item the walk started from, and the second
                // for each ancestor spared along with it.
                alerter.l7info(Options.prefixedBy(item), (currentVid.equals(vid)) ? "vcloud.services.discovery.ict.sparing1" : "vcloud.services.discovery.ict.sparing4", reason);
                final Identifiable parent = (Identifiable) ((Hierarchical) item).getParent();
                if (parent != null) {
                    vidList.add(InventoryTypeService.toVid(parent));
                }
            }
        } while (vidList.size() > 0);
    }
}
