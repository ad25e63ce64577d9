package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the recorded Nutanix VMs.
 */
@Service("NutanixVirtualMachineService")
public class VirtualMachineService {

    @Autowired
    private GenericResolver gr;

    public List<VirtualMachine> getByHost(NutanixHost host) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, VirtualMachine.COLUMN_HOST, host);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public List<VirtualMachine> getByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, VirtualMachine.COLUMN_CLUSTER, cluster);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public int countByCluster(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, null, VirtualMachine.COLUMN_CLUSTER, cluster);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The VMs of all clusters of the item.
     */
    public List<VirtualMachine> getByDiscoveryItem(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.withAlias("cluster").thenAsc("name"),
                    "cluster.discoveryItem", di);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public int getCountByDiscoveryItem(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        try {
            return gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias("cluster"), "cluster.discoveryItem", di);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The vids of the VM's ancestors (host or cluster, then the discovery item); the VM itself is
     * not included.
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(VirtualMachine virtualMachine) throws NutanixDiscoveryServiceException {
        try {
            Set<String> parents = new HashSet<>();
            VirtualMachine vm = gr.reattach(virtualMachine);
            Hierarchical item = vm.getParent();
            while (item != null) {
                parents.add(InventoryTypeService.toVid((Identifiable) item));
                item = item.getParent();
            }
            return parents;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
