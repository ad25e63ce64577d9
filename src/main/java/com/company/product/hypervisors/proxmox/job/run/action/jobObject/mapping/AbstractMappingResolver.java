/*
 * Maps a job's source devices to target identifiers during data copy. Disk and NIC source
 * identifiers are read straight from the virtual device. A disk's target is found by looking up
 * the mapping's target storage in inventory through the injected resolver and taking the Proxmox
 * storage UUID. A NIC's target is the UUID of the Proxmox network, and a target network is chosen
 * from the available ones by exact name. Subclasses share the resolver and the storage lookup.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractMappingResolver implements MappingResolver {

    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
        return virtualDisk.getDiskIdentifier();
    }

    @Override
    public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
        // Goes through resolveTargetStorage, so a storage missing from inventory gives null and a
        // storage that is not a Proxmox storage throws.
        return resolveTargetStorage(mapping.getTargetVid());
    }

    @Override
    public String resolveDefaultTargetStorage(SourceObject jobObject) {
        return null;
    }

    @Override
    public String resolveConfigFileTargetStorage(SourceObject jobObject) {
        return null;
    }

    @Override
    public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
        return virtualNic.getNicIdentifier();
    }

    @Override
    public String resolveNicTargetIdentifier(Net network) {
        // The cast expects the Proxmox network model; any other Net implementation throws
        // ClassCastException here.
        return ((Network) network).getUuid();
    }

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        return null;
    }

    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        // The first network whose name equals the candidate's wins, and the comparison is
        // case-sensitive. An empty list gives null, and a candidate with a null name throws
        // NullPointerException once the list has an entry.
        for (Net availableTargetNetwork : availableTargetNetworks) {
            if (candidate.getName().equals(availableTargetNetwork.getName())) {
                return availableTargetNetwork;
            }
        }
        return null;
    }

    protected String resolveTargetStorage(String storageVid) {
        // The vid is resolved through the shared resolver.
        Storage storage = (Storage) InventoryUtils.get(gr, storageVid);
        if (storage == null)
            return null;

        if (storage instanceof ProxmoxStorage)
            return ((ProxmoxStorage) storage).getUuid();

        // Reached only when the storage exists but is some other storage type.
        throw new FeatureNotSupportedException("unknown target storage type: " + storage);
    }
}
