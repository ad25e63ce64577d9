package com.company.product.services.job.run.processing.action.jobObject.vmVerification;

/**
 * Job object run state left by a data copy that created a VM to verify (flash boot, recovery): the
 * hypervisor's identifier of the created VM.
 */
public class VmVerificationDataCopyState {

    private final String createdVirtualMachineIdentifier;

    public VmVerificationDataCopyState(String createdVirtualMachineIdentifier) {
        this.createdVirtualMachineIdentifier = createdVirtualMachineIdentifier;
    }

    public String getCreatedVirtualMachineIdentifier() {
        return createdVirtualMachineIdentifier;
    }
}
