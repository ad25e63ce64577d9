package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Create, revert to or remove a snapshot of a machine. {@code snapshotId} names the snapshot to
 * revert to or remove; {@code snapshotName} the one to create.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class DoVmSnapshotActionRequest {

    public enum ACTION {
        CREATE,
        REVERT,
        REMOVE
    }

    private VirtualMachine virtualMachine;
    private ACTION action;
    private String snapshotName;
    private String snapshotId;
    private boolean quiesce;
}
