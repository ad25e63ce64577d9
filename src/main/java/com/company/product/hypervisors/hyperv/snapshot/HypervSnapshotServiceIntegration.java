/*
 * Both snapshot operations go through one private helper that builds a single
 * DoVmSnapshotActionRequest and hands it to the Hyper-V discovery service, differing only in the
 * action value.
 */
package com.company.product.hypervisors.hyperv.snapshot;

import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.snapshot.SnapshotServiceIntegration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes and reverts to snapshots of Hyper-V VMs on their host, through the discovery
 * service's snapshot operation.
 */
@Component
public class HypervSnapshotServiceIntegration implements SnapshotServiceIntegration {

    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    @Override
    public void destroySnapshot(VirtualMachine vm, String snapshotId) throws Exception {
        // Destroy maps to the REMOVE action; snapshotId is passed through as given.
        run(vm, snapshotId, DoVmSnapshotActionRequest.ACTION.REMOVE);
    }

    @Override
    public void revertToSnapshot(VirtualMachine vm, String snapshotId) throws Exception {
        // Revert maps to the REVERT action, through the same request path as removal.
        run(vm, snapshotId, DoVmSnapshotActionRequest.ACTION.REVERT);
    }

    private void run(VirtualMachine vm, String snapshotId, DoVmSnapshotActionRequest.ACTION action) throws Exception {
        // The request carries the VM, the action and the snapshot id, and any exception from the
        // discovery service reaches the caller unchanged.
        hypervDiscoveryService.doVmSnapshotAction(new DoVmSnapshotActionRequest()
                .setVirtualMachine(vm).setAction(action).setSnapshotId(snapshotId));
    }
}
