/*
 * Resolves which VM is the primary of a fault-tolerance pair from the FaultToleranceConfigInfo
 * stored on the VMs. detectPrimaryVm works inside gr.read. The given VM answers for itself when it
 * is marked primary; otherwise, the VMs whose instance UUID is listed in its config are searched
 * for one marked primary.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.FaultToleranceConfigInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Fault-tolerance pairs: finds the primary VM of the pair a VM belongs to.
 */
@Service("VmwareFaultToleranceService")
public class FaultToleranceService {

    @Autowired
    private GenericResolver gr;

    /**
     * @return the primary VM of the VM's pair (null when none is stored) and whether the given VM
     *         is that primary
     */
    public Pair<VirtualMachine, Boolean> detectPrimaryVm(VirtualMachine vm) throws Exception {
        // Holder for the pair built inside the read lambda.
        final Object[] result = new Object[1];
            gr.read(() -> {
            VirtualMachine local = gr.reattach(vm);
            FaultToleranceConfigInfo info = local.getFaultToleranceConfigInfo();
            // A VM without fault-tolerance data gives (null, false).
            if (info == null) {
                result[0] = new ImmutablePair<VirtualMachine, Boolean>(null, false);
                return;
            }
            if (info.isPrimary()) {
                result[0] = new ImmutablePair<>(local, true);
                return;
            }
            // The first stored VM whose config is primary, in the order of the listed instance
            // UUIDs, is returned with false; if none is found, the result is (null, false).
            for (String instanceUuid : info.getInstanceUuids()) {
                for (VirtualMachine candidate : gr.getMultipleByAttribute(VirtualMachine.class, null, "instanceUuid", instanceUuid)) {
                    FaultToleranceConfigInfo candidateInfo = candidate.getFaultToleranceConfigInfo();
                    if (candidateInfo != null && candidateInfo.isPrimary()) {
                        result[0] = new ImmutablePair<>(candidate, false);
                return;
                    }
                }
            }
            result[0] = new ImmutablePair<VirtualMachine, Boolean>(null, false);
                return;
        });
            return (Pair<VirtualMachine, Boolean>) result[0];
    }
}
