/*
 * Runs one checkpoint action on a VM's host: the VM is reattached inside a gr.readAndReturn
 * closure, the action is logged, and a connection to the VM's host is used to create, apply or
 * delete the checkpoint. The response holds the checkpoint ID: for CREATE, the new checkpoint's
 * instance ID from the host; for the other actions, the ID given in the request.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.util.logging.Options;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import org.springframework.stereotype.Component;

/**
 * Creates, applies or deletes a checkpoint of a VM on its host.
 */
@Component("HypervSnapshotOperation")
public class SnapshotOperation extends AbstractHypervDiscoveryOperation {

    /**
     * Every failure, on the host or in the database, comes back as
     * HypervDiscoveryServiceException.
     */
    public DoVmSnapshotActionResponse run(final DoVmSnapshotActionRequest request) throws HypervDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    VirtualMachine vm = gr.reattach((VirtualMachine) request.getVirtualMachine());
                    // The log names the new checkpoint for CREATE and gives the checkpoint ID for
                    // the other actions.
                    alerter.l7info(Options.prefixedBy(vm), "hyperv.services.vm.snapshot.action", request.getAction(), vm.getName(),
                            request.getAction() == DoVmSnapshotActionRequest.ACTION.CREATE ? request.getSnapshotName() : request.getSnapshotId());
                    try (HypervService service = connect(vm.getHost())) {
                        // The VM is found on the host by its stored UUID.
                        Msvm_ComputerSystem hypervVm = HypervUtils.createVm(vm.getUuid(), service);
                        DoVmSnapshotActionResponse response = new DoVmSnapshotActionResponse();
                        switch (request.getAction()) {
                            // Only CREATE gets an ID from the host: the instance ID of the
                            // checkpoint it creates.
                            case CREATE -> response.setSnapshotId(hypervVm.createSnapshot(request.getSnapshotName()).getInstanceID());
                            // REVERT and REMOVE send back the ID they were given, so every
                            // response carries the ID of the checkpoint acted on.
                            case REVERT -> {
                                hypervVm.applySnapshot(request.getSnapshotId());
                                response.setSnapshotId(request.getSnapshotId());
                            }
                            case REMOVE -> {
                                hypervVm.destroySnapshot(request.getSnapshotId());
                                response.setSnapshotId(request.getSnapshotId());
                            }
                        }
                        // Returned inside the try block, so the connection closes after the action
                        // completes.
                        return (T) response;
                    }
                }
            });
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
