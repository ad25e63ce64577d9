/*
 * Runs one snapshot action against a VM through the vSphere API. It opens a session for the stored
 * VM, reads the VM's MOR id from the stored record and builds the API's VM object from it. It then
 * creates, reverts to or removes a snapshot, and check waits for each vSphere task before the
 * response is built. Every failure, including an unsupported action, reaches the caller as
 * VmwareDiscoveryServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import org.springframework.stereotype.Component;

/**
 * Creates, reverts to or removes a snapshot of a VM on its host.
 */
@Component("VmwareSnapshotOperation")
public class SnapshotOperation extends AbstractVmwareDiscoveryOperation {

    public DoVmSnapshotActionResponse run(DoVmSnapshotActionRequest request) throws VmwareDiscoveryServiceException {
        try {
            VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
            // The session closes only after the task has been awaited and its result read, so
            // every API call below runs while it is open.
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
                String morId = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <T> T execute() {
                        // The MOR id is read from the object returned by gr.reattach, not from the
                        // request's VM directly.
                        return (T) gr.reattach(vm).getMorId();
                    }
                });
                com.vmware.vim25.mo.VirtualMachine raw = VmwareUtils.createVm(morId, si);
                switch (request.getAction()) {
                    case CREATE: {
                        // The snapshot name also serves as its description; false leaves the VM's
                        // memory out, and the request decides whether the guest is quiesced.
                        Task task = raw.createSnapshot_Task(request.getSnapshotName(), request.getSnapshotName(), false, request.isQuiesce());
                        check(task);
                        // A successful create task's result is the new snapshot's reference; its
                        // value becomes the returned snapshot id.
                        return new DoVmSnapshotActionResponse().setSnapshotId(((ManagedObjectReference) task.getTaskInfo().getResult()).getValue());
                    }
                    case REVERT: {
                        // A null host lets vSphere revert on the VM's current host; the response
                        // repeats the requested id.
                        check(VmwareUtils.createVmSnapshot(request.getSnapshotId(), si).revertToSnapshot_Task(null));
                        return new DoVmSnapshotActionResponse().setSnapshotId(request.getSnapshotId());
                    }
                    case REMOVE: {
                        // false keeps the child snapshots, so only this one snapshot is removed.
                        check(VmwareUtils.createVmSnapshot(request.getSnapshotId(), si).removeSnapshot_Task(false));
                        return new DoVmSnapshotActionResponse().setSnapshotId(request.getSnapshotId());
                    }
                    default:
                        throw new UnsupportedOperationException("Snapshot action " + request.getAction() + " is not supported for VMware VMs");
                }
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    private static void check(Task task) {
        // waitForTask blocks until the task ends and returns its state; any state but success
        // throws, carrying vSphere's localized error message if the task has one and a generic
        // text if not.
        if (!TaskInfoState.SUCCESS.value().equals(task.waitForTask())) {
            throw new IllegalStateException(task.getTaskInfo().getError() == null ? "Snapshot task failed"
                    : task.getTaskInfo().getError().getLocalizedMessage());
        }
    }
}
