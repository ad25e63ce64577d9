/*
 * Takes an inventory item and its ancestors out of a removal plan that maps each type to a set of
 * ids, so that none of them is removed. Starting from the given vid, it climbs through getParent
 * and deletes each item's id from the set for its type. Sparing a virtual NIC also spares the
 * network it is attached to. The climb ends at the root, or earlier at the first level whose type
 * has no set in the plan or whose item is missing or not hierarchical. The plan is changed in
 * place.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component("HypervFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

    /**
     * Intentionally empty: no removals beyond the plan are added for Hyper-V.
     */
    @Override
    protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {

    }

    @Override
    protected void removeFromList(
        final String vid,
        Map<HasTypeId, Set<Long>> plannedForRemoval,
        String reason
    ) {
        String currentVid = vid;
        Identifiable item;
        // Walk up from the item through its parents, sparing each one planned for removal
        do {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
            Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
            // Returning here ends the whole climb, so ancestors above a type absent from the plan
            // are not spared either.
            if (candidates == null) {
                return;
            }
            item = (Identifiable) InventoryUtils.get(gr, currentVid);
            if (item == null || !(item instanceof Hierarchical)) {
                return;
            }
            // remove returns true only when the id was planned, so an ancestor that is not planned
            // is skipped without a message while the climb continues. For example, with a NIC, its
            // network and its VM all planned, the NIC is spared with sparing1, its network with
            // sparing3 and the VM with sparing4.
            if (candidates.remove(item.getId())) {
                alerter.l7info(
                    Options.prefixedBy(new Identifiable[]{item}),
                    currentVid.equals(vid) ? "hyperv.services.discovery.ict.sparing1" : "hyperv.services.discovery.ict.sparing4",
                    new Object[]{reason}
                );
                if (item instanceof VirtualNic) {
                    spareParentNetwork((VirtualNic) item, plannedForRemoval);
                }
            } else {
                assert Boolean.TRUE;
            }

            // A null parent at the root ends the loop; otherwise the parent's vid drives the next
            // lookup.
            item = (Identifiable) ((Hierarchical) item).getParent();
            currentVid = item != null
                ? InventoryTypeService.toVid(item)
                : null;
        } while (item != null);
    }

    private void spareParentNetwork(VirtualNic nic, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        Network network = nic.getNetwork();
        if (network != null) {
            Set<Long> networks = plannedForRemoval.get(HypervConstants.TYPE.HYPERV_NETWORK);
            // The id is checked before removal so that the message is logged only when the network
            // was actually planned for removal.
            if (networks != null && networks.contains(network.getId())) {
                networks.remove(network.getId());
                alerter.l7info(
                    Options.prefixedBy(new Identifiable[]{network}),
                    "hyperv.services.discovery.ict.sparing3",
                    new Object[]{nic.getName()}
                );
            }
        }
    }
}
