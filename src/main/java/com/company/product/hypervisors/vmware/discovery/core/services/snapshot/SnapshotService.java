/*
 * Creates a snapshot of one VM on the vSphere side and reports whether the task succeeded. create
 * runs against the request's host info through VmwareUtils.runOn, builds the VM handle from its
 * MOR id, starts the snapshot task with the request's name, description, memory and quiesce flags,
 * and waits for the task to end.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.snapshot;

import com.company.product.hypervisors.vmware.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.util.logging.Alerter;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Task;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Takes VM snapshots on the vSphere host.
 */
@Service("VmwareSnapshotService")
public class SnapshotService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * @return whether the host reported the snapshot task as successful
     */
    public boolean create(CreateSnapshotRequest request) throws Exception {
        // Array holder, because the lambda cannot assign a local.
        boolean[] success = {false};
        VmwareUtils.runOn(request.getHostInfo(), si -> {
            com.vmware.vim25.mo.VirtualMachine vm = VmwareUtils.createVm(request.getVmMorId(), si);
            Task task = vm.createSnapshot_Task(request.getSnapshotName(), request.getSnapshotDescription(),
                    request.isMemory(), request.isQuiesce());
            // Blocks until the task ends; the returned state is compared case-insensitively with
            // the SUCCESS value, so any other state gives false.
            String result = task.waitForTask();
            success[0] = TaskInfoState.SUCCESS.value().equalsIgnoreCase(result);
            // A failed task is logged only when it carries an error.
            if (!success[0] && task.getTaskInfo().getError() != null) {
                alerter.warn("Snapshot of " + request.getVmMorId() + " failed: " + task.getTaskInfo().getError().getLocalizedMessage());
            }
        });
        return success[0];
    }
}
