package com.company.product.hypervisors.physical.job.run.action.jobObject.mapping.p2v;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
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
 * Mapping of a physical machine recovered to a VMware VM: source disks and NICs keep the ids the
 * backup knows them by; target datastores and networks are given to the plugin by their managed
 * object ids. Run inside a resolver read.
 */
@Component("PhysicalToVmwareRecoveryMappingResolver")
public class RecoveryMappingResolver implements MappingResolver {

    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
        return virtualDisk.getDiskIdentifier();
    }

    /**
     * The target of a disk mapping is a datastore vid; a value that is not one is passed as is.
     */
    @Override
    public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
        return toDatastoreMorId(mapping.getTarget());
    }

    @Override
    public String resolveDefaultTargetStorage(SourceObject jobObject) {
        return toDatastoreMorId(jobObject.getTargetStorageVid());
    }

    /**
     * The VM configuration goes to the job object's target datastore.
     */
    @Override
    public String resolveConfigFileTargetStorage(SourceObject jobObject) {
        return toDatastoreMorId(jobObject.getTargetStorageVid());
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

    private String toDatastoreMorId(String vid) {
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
        return item instanceof Datastore datastore ? datastore.getMorId() : vid;
    }
}
