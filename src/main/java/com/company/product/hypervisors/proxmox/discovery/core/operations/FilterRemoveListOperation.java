/*
 * Spares items from a removal plan that maps each type to a set of ids. removeFromList starts at
 * the given vid and walks up through Hierarchical parents, deleting each item's id from its type's
 * set and logging the spare. Sparing a VirtualNic also spares its network through
 * spareParentNetwork. removeAdditionalItems does nothing.
 */
package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualNic;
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

@Component("ProxmoxFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

	@Override
	protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
	}

	@Override
	protected void removeFromList(final String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
		String currentVid = vid;
		Identifiable item;
		do {
			TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);

			// The walk ends at the first type with no set in the plan, so ancestors above it are
			// not spared even if their types are planned.
			Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
			if (candidates == null) { // not even there in list - nothing to do
				break;
			}

			item = (Identifiable) InventoryUtils.get(gr, currentVid);
			if (item == null || !(item instanceof Hierarchical)) { break; }


			// An id that is not in the set is left alone, and the walk still continues to the
			// parent.
			if (candidates.remove(item.getId())) {
				// The first message key is used for the starting item, the second for ancestors
				// reached by walking up.
				alerter.l7info(Options.prefixedBy(item), currentVid.equals(vid) ? "proxmox.services.discovery.ict.sparing1" : "proxmox.services.discovery.ict.sparing4", reason);
				
				// sparing network because of nic
				if (item instanceof VirtualNic) {
					spareParentNetwork((VirtualNic)item, plannedForRemoval);
				}
			} else {
				assert(true);
			}

			// walking up
			Object parent = ((Hierarchical)item).getParent();
			// A null parent leaves currentVid null and ends the loop.
			item = (Identifiable)parent;
			currentVid = item != null ? InventoryTypeService.toVid(item) : null;
		} while (item != null);
	}
	
	private void spareParentNetwork(VirtualNic nic, Map<HasTypeId, Set<Long>> plannedForRemoval) {
		Network network = nic.getNetwork();
		if (network == null) {
			return;
		}
		
		// Only a network id present in the PROXMOX_NETWORK set is removed; for example, network 7
		// with set {7, 9} leaves {9}, while a null network or an absent set changes nothing.
		Set<Long> networks = plannedForRemoval.get(ProxmoxConstants.TYPE.PROXMOX_NETWORK);
		if (networks != null && networks.contains(network.getId())) {
			networks.remove(network.getId());
			alerter.l7info(Options.prefixedBy(network), "proxmox.services.discovery.ict.sparing3", nic.getName());
		}
	}
}
