/*
 * Carries out a snapshot action on a Cloud Director VM. For CREATE, the VM's MoRef and its
 * vCenter's connection info are read in a read transaction, and the create request then goes to
 * the snapshot service outside that transaction. The snapshot name is also returned as the
 * snapshot id. REMOVE passes the VM and a name straight to the snapshot service. Any other action,
 * and any failure, ends in VcloudDiscoveryServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.SnapshotService;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates or removes a snapshot of a Cloud Director VM on its backing vCenter.
 */
@Component("VcloudSnapshotOperation")
public class SnapshotOperation extends AbstractDiscoveryOperation {

    @Autowired
    private SnapshotService snapshotService;

    public DoVmSnapshotActionResponse run(DoVmSnapshotActionRequest request) throws VcloudDiscoveryServiceException {
        try {
            VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
            switch (request.getAction()) {
                case CREATE: {
                    // One-element arrays let the read lambda hand values out, because locals
                    // captured by a lambda must be effectively final.
                    String[] morId = {null};
                    com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo[] hostInfo = {null};
                    gr.read(() -> {
                        // The VM is reattached so that its vCenter relation can be followed inside
                        // the transaction.
                        VirtualMachine local = gr.reattach(vm);
                        morId[0] = local.getMorId();
                        hostInfo[0] = VcloudUtils.createHostInfo(local.getVirtualCenter());
                    });
                    CreateSnapshotRequest create = new CreateSnapshotRequest()
                            .setHostInfo(hostInfo[0])
                            .setVmMorId(morId[0])
                            .setSnapshotName(request.getSnapshotName())
                            .setSnapshotDescription(request.getSnapshotName());
                    // A false return from the service is turned into an exception, which the outer
                    // catch then wraps.
                    if (!snapshotService.create(create)) {
                        throw new IllegalStateException("Snapshot " + request.getSnapshotName() + " was not created");
                    }
                    return new DoVmSnapshotActionResponse().setSnapshotId(request.getSnapshotName());
                }
                case REMOVE: {
                    // The snapshot id is used when present and the name only otherwise; this
                    // matches CREATE, which returns the name as the id.
                    String name = request.getSnapshotId() != null ? request.getSnapshotId() : request.getSnapshotName();
                    snapshotService.remove(vm, name);
                    return new DoVmSnapshotActionResponse().setSnapshotId(name);
                }
                default:
                    throw new UnsupportedOperationException("Snapshot action " + request.getAction() + " is not supported for Cloud Director VMs");
            }
        } catch (Throwable t) {
            // This also wraps the IllegalStateException and UnsupportedOperationException thrown
            // above.
            throw new VcloudDiscoveryServiceException(t);
        }
    }
}
