package com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Mapping of a VMware VM recovered (from a backup, a tape backup or by flash boot) to a VMware
 * target: source disks and NICs keep the ids the backup knows them by; target datastores (or
 * datastore clusters) and networks are given to the plugin by their managed object ids. A target
 * value that is not the vid of a known datastore is passed on as it is. Called inside a resolver
 * read.
 */
@Component("VmwareRecoveryMappingResolver")
public class RecoveryMappingResolver implements MappingResolver {

    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
        return virtualDisk.getDiskIdentifier();
    }

    @Override
    public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
        return toStorageMorId(mapping.getTarget());
    }

    @Override
    public String resolveDefaultTargetStorage(SourceObject jobObject) {
        return toStorageMorId(jobObject.getTargetStorageVid());
    }

    /**
     * The VM configuration files go to the job object's target datastore.
     */
    @Override
    public String resolveConfigFileTargetStorage(SourceObject jobObject) {
        return toStorageMorId(jobObject.getTargetStorageVid());
    }

    @Override
    public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
        return virtualNic.getNicIdentifier();
    }

    @Override
    public String resolveNicTargetIdentifier(Net network) {
        return network instanceof Network vmwareNetwork ? vmwareNetwork.getMorId() : null;
    }

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        return null;
    }

    /**
     * An id match wins over a name match; null when nothing matches.
     */
    @Override
    public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
        for (Net available : availableTargetNetworks) {
            if (candidate.getId() != null && candidate.getId().equals(available.getId())) {
                return available;
            }
        }
        for (Net available : availableTargetNetworks) {
            if (candidate.getName() != null && candidate.getName().equals(available.getName())) {
                return available;
            }
        }
        return null;
    }

    private String toStorageMorId(String vid) {
        if (vid == null) {
            return null;
        }
        Identifiable item;
        try {
            item = InventoryUtils.get(gr, vid);
        } catch (RuntimeException e) {
            // not a vid of a known inventory type
            item = null;
        }
        if (item instanceof Datastore datastore) {
            return datastore.getMorId();
        }
        if (item instanceof DatastoreCluster datastoreCluster) {
            return datastoreCluster.getMorId();
        }
        return vid;
    }
}
