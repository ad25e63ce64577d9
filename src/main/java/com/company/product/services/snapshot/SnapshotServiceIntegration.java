package com.company.product.services.snapshot;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

/**
 * VM snapshot operations of one hypervisor type (one bean per hypervisor, found by the VM's
 * hypervisor type).
 */
public interface SnapshotServiceIntegration {

    void destroySnapshot(VirtualMachine vm, String snapshotId) throws Exception;

    void revertToSnapshot(VirtualMachine vm, String snapshotId) throws Exception;
}
