/*
 * Reconciles the NIC records of a stored VM with the network entries of its Proxmox config. Each
 * entry is matched by name to an existing NIC or a new one, takes its MAC, and is linked to the
 * host network named like its bridge when one is found. NICs whose name no longer appears are then
 * removed from the VM's list.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualNic;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.core.dao.GenericResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the NICs of a Proxmox VM record in line with its config (net0, net1, ...). A NIC is tied
 * to the network of its host named like its bridge.
 */
@Service("ProxmoxVirtualNicService")
public class VirtualNicService {

    /**
     * Resolver used to find the host's network by bridge name.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Adds, updates and drops the VM's NICs (the VM's NIC list must be initialized).
     */
    public void update(VirtualMachineConfig config, ProxmoxDiscoveryItem di, VirtualMachine vm, DateTime timestamp)
            throws ProxmoxDiscoveryServiceException {
        try {
            List<String> seen = new ArrayList<>();
            for (com.company.product.libs.proxmox.model.VirtualNic apiNic : config.getNetworks()) {
                // The entry name, e.g. "net0", doubles as the NIC's uuid, so it must be non-null
                // for the equals call in find.
                VirtualNic nic = find(vm.getVirtualNics(), apiNic.getName());
                if (nic == null) {
                    nic = new VirtualNic().setUuid(apiNic.getName()).setInstalledInVm(vm);
                    vm.getVirtualNics().add(nic);
                }
                Network network = null;
                // The lookup needs a bridge and a host that has an id; without them, or when no
                // network matches, the NIC's network is set to null, which clears any earlier
                // link. If several networks share the name, the first one returned is used.
                if (apiNic.getBridge() != null && vm.getHost() != null && vm.getHost().getId() != null) {
                    List<Network> networks = gr.getMultipleByAttribute(Network.class, null,
                            Network.COLUMN_HOST, vm.getHost(), "name", apiNic.getBridge());
                    network = networks.isEmpty() ? null : networks.get(0);
                }
                nic.setName(apiNic.getName()).setMac(apiNic.getMac()).setNetwork(network).setUpdated(timestamp);
                seen.add(apiNic.getName());
            }
            // Runs after all entries are handled, so only NICs absent from the config are removed.
            for (Iterator<VirtualNic> it = vm.getVirtualNics().iterator(); it.hasNext();) {
                if (!seen.contains(it.next().getUuid())) {
                    it.remove();
                }
            }
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    private static VirtualNic find(List<VirtualNic> nics, String uuid) {
        for (VirtualNic nic : nics) {
            if (uuid.equals(nic.getUuid())) {
                return nic;
            }
        }
        return null;
    }
}
