package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

/**
 * Hypervisor-specific naming of what a recovery maps: the identifiers of source disks and NICs as
 * the plugin knows them, the target storage and network they go to, and the defaults when the job
 * object maps nothing.
 */
public interface MappingResolver {

    String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk);

    String resolveDiskTargetIdentifier(ComponentMapping mapping);

    /** the storage disks go to when the job object maps none */
    String resolveDefaultTargetStorage(SourceObject jobObject);

    /** the storage of the VM's configuration files */
    String resolveConfigFileTargetStorage(SourceObject jobObject);

    String resolveNicSourceIdentifier(VmVirtualNic virtualNic);

    String resolveNicTargetIdentifier(Net network);

    /** the network NICs connect to when the job object maps none, or null */
    Net resolveDefaultTargetNetwork(SourceObject sourceObject);

    /** the target network matching a candidate among the available ones, or null */
    Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks);
}
