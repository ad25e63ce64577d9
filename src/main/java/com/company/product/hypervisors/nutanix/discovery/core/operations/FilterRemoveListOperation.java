/*
 * Spring component registered as NutanixFilterRemoveListOperation that prunes a removal plan, a
 * map from inventory type to ids due for deletion, by taking out the ids of items that must be
 * kept. removeAdditionalItems takes every item referenced by a Nutanix deployment info and passes
 * it to removeFromList with a localized reason. removeFromList climbs the parent chain, removing
 * each ancestor's id and also sparing the cluster, network or storage container linked to hosts,
 * NICs and disks. The map is mutated in place, and alerts go through the inherited alerter.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component("NutanixFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

    @Override
    protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // Every deployment info is loaded through the inherited resolver, whatever its state.
        List<NutanixDeploymentInfo> deploymentInfos = gr.getAll(NutanixDeploymentInfo.class);
        for (NutanixDeploymentInfo deploymentInfo : deploymentInfos) {
            // This check runs once per deployment info, not once per item: once nothing is left
            // planned, no later deployment can spare anything, so the loop stops early.
            if (isEmpty(plannedForRemoval)) {
                return;
            }
            List<DiscoveryItemAware<NutanixDiscoveryItem>> discoveryItemAwareItems = deploymentInfo.getDiscoveryItemAwareItems();
            for (DiscoveryItemAware<NutanixDiscoveryItem> discoveryItemAware : discoveryItemAwareItems) {
                String vid = InventoryTypeService.toVid(discoveryItemAware);
                // The reason names the discovery item that owns the protected item.
                // getDiscoveryItem must therefore be non-null, or this throws
                // NullPointerException.
                String reason = Lang.get("services.discovery.ict.reason4",
                        new Object[]{discoveryItemAware.getDiscoveryItem().getName()});
                removeFromList(vid, plannedForRemoval, reason);
            }
        }
    }

    // Spares the item and every ancestor up the hierarchy from removal, together with their linked resources
    @Override
    protected void removeFromList(final String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
        // currentVid moves up to each parent's vid, and vid keeps the starting one so the alert
        // key can tell the original item from its ancestors.
        String currentVid = vid;
        Identifiable item;
        do {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
            // A null set means no item of this type is planned for removal, and the walk ends at
            // the break below.
            Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
            if (candidates != null) {
                item = InventoryUtils.get(gr, currentVid);
                if (item != null) {
                    if (item instanceof Hierarchical) {
                        // Set.remove returns true only when the id was still planned. An
                        // already-spared item therefore produces no alert and no resource sparing,
                        // but the walk still climbs past it.
                        if (candidates.remove(item.getId())) {
                            alerter.l7info(Options.prefixedBy(new Identifiable[]{item}),
                                    currentVid.equals(vid) ? "nutanix.services.discovery.ict.sparing1" : "nutanix.services.discovery.ict.sparing4",
                                    new Object[]{reason});
                            // Example: starting at a VirtualNic, its id leaves the NIC set, its
                            // network id leaves the network set, and then getParent moves the walk
                            // to its VirtualMachine.
                            if (item instanceof NutanixHost) {
                                NutanixHost host = (NutanixHost) item;
                                spareParentCluster(host,
                                        plannedForRemoval);
                            } else if (item instanceof VirtualNic) {
                                VirtualNic nic = (VirtualNic) item;
                                spareParentNetwork(nic, plannedForRemoval);
                            } else if (item instanceof VirtualDisk) {
                                VirtualDisk disk = (VirtualDisk) item;
                                spareParentStorage(disk, plannedForRemoval);
                            }
                        } else {
                            assert Boolean.TRUE;
                        }
                        // The parent is cast to Identifiable, so a parent that is not Identifiable
                        // throws ClassCastException. A null parent ends the loop through the while
                        // condition.
                        item = (Identifiable) ((Hierarchical) item).getParent();
                        currentVid = item != null ? InventoryTypeService.toVid(item) : null;
                        // continue jumps to the while test, which re-runs the body for the parent
                        // while it is non-null.
                        continue;
                    }
                }
            }
            // Reached when the type has no planned set, the item cannot be resolved, or the item
            // is not Hierarchical; each of these stops the climb.
            break;
        } while (item != null);
    }

    /**
     * A host without a cluster is skipped; otherwise its cluster is spared together with it.
     */
    private void spareParentCluster(NutanixHost host, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        NutanixCluster cluster = host.getCluster();
        if (cluster != null) {
            spareResource(cluster, NutanixConstants.TYPE.NUTANIX_CLUSTER, plannedForRemoval);
        }
    }

    private void spareParentStorage(VirtualDisk disk, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        StorageContainer storageContainer = disk.getStorageContainer();
        if (storageContainer != null) {
            spareResource(storageContainer, NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER, plannedForRemoval);
        }
    }

    private void spareParentNetwork(VirtualNic nic, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        Network network = nic.getNetwork();
        if (network != null) {
            spareResource(network, NutanixConstants.TYPE.NUTANIX_NETWORK, plannedForRemoval);
        }
    }

    /**
     * The id is removed only if it is present, so the sparing3 alert fires once per resource.
     * Example: two NICs on network 7; the first removes 7 and alerts, the second finds 7 absent
     * and stays silent.
     */
    private void spareResource(Identifiable item, NutanixConstants.TYPE type, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        Set<Long> resources = plannedForRemoval.get(type);
        if (resources != null && resources.contains(item.getId())) {
            resources.remove(item.getId());
            alerter.l7info(Options.prefixedBy(new Identifiable[]{item}), "nutanix.services.discovery.ict.sparing3",
                    new Object[]{item.getName()});
        }
    }
}
