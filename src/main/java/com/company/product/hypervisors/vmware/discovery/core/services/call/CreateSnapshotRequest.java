package com.company.product.hypervisors.vmware.discovery.core.services.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A snapshot to take of a VM on its host: where the VM is, its MOR id, the snapshot's name and
 * description, and whether memory is included and the guest quiesced.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateSnapshotRequest {
    private VmwareHostInfo hostInfo;
    private String vmMorId;
    private String snapshotName;
    private String snapshotDescription;
    private boolean memory;
    private boolean quiesce;
}
