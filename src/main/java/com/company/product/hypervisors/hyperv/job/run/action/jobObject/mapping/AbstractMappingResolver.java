/*
 * Supplies default MappingResolver answers for subclasses. Disk and NIC source identifiers come
 * straight from the virtual disk or NIC. Disk targets come from the mapping's target, network
 * targets from the discovery network's UUID, and config-file storage from the source object's
 * target storage path. Default target storage and default target network are null here, so a
 * subclass must override them to provide a default.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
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
        return mapping.getTarget();
    }

    @Override
    public String resolveDefaultTargetStorage(SourceObject jobObject) {
        return null;
    }

    @Override
    public String resolveConfigFileTargetStorage(SourceObject jobObject) {
        return jobObject.getTargetStoragePath();
    }



    @Override
    public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
        return virtualNic.getNicIdentifier();
    }

    @Override
    public String resolveNicTargetIdentifier(Net network) {
        // Casts to the discovery Network model, so passing any other Net implementation throws
        // ClassCastException.
        return ((Network)network).getUuid();
    }

    @Override
    public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
        return null;
    }

    /**
     * Runs two passes over the list: first an exact id match, then, only if no id matched
     * anywhere, the first network whose name equals the candidate's non-null name; null when
     * neither pass matches, including on an empty list. Example: candidate id 7 named LAN against
     * [id 3 LAN, id 7 WAN] returns the id 7 entry because the id pass runs first.
     */
    @Override
    public Net resolveTargetNetwork(Net candidate,
            List<? extends Net> availableTargetNetworks) {

        for (Net availableTargetNetwork : availableTargetNetworks) {
            // The candidate's id must be non-null here, or equals throws NullPointerException.
            if (candidate.getId().equals(availableTargetNetwork.getId())) {
                return availableTargetNetwork;
            }
        }
        for (Net availableTargetNetwork : availableTargetNetworks) {
            // A null candidate name is skipped, so a nameless candidate never matches nameless
            // networks.
            if (candidate.getName() != null &&
                    candidate.getName().equals(availableTargetNetwork.getName())) {
                return availableTargetNetwork;
            }
        }
        return null;
    }

}
