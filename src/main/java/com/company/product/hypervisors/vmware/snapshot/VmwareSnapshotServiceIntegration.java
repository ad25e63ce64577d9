/*
 * Maps both snapshot operations onto one VMware discovery service request that differs only in its
 * action. The VM and snapshot id are passed through as given.
 */
package com.company.product.hypervisors.vmware.snapshot;

import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.snapshot.SnapshotServiceIntegration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes and reverts to snapshots of Vmware VMs on their host, through the discovery
 * service's snapshot operation.
 */
@Component
public class VmwareSnapshotServiceIntegration implements SnapshotServiceIntegration {

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Override
    public void destroySnapshot(VirtualMachine vm, String snapshotId) throws Exception {
        run(vm, snapshotId, DoVmSnapshotActionRequest.ACTION.REMOVE);
    }

    @Override
    public void revertToSnapshot(VirtualMachine vm, String snapshotId) throws Exception {
        run(vm, snapshotId, DoVmSnapshotActionRequest.ACTION.REVERT);
    }

    /**
     * A new request is built on each call, so the two operations share no state. Exceptions from
     * the discovery service are not caught and reach the caller as they are.
     */
    private void run(VirtualMachine vm, String snapshotId, DoVmSnapshotActionRequest.ACTION action) throws Exception {
        vmwareDiscoveryService.doVmSnapshotAction(new DoVmSnapshotActionRequest()
                .setVirtualMachine(vm).setAction(action).setSnapshotId(snapshotId));
    }
}
