package com.company.product.services.job.run.processing.action.jobObject.scriptExecution;

import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

/**
 * The guest of a VM cannot be reached for script execution: no agent or host information was
 * prepared for it, possibly because the VM is not running.
 */
public class ServiceConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final VmSummaryProvider.POWER_STATE powerState;

    public ServiceConfigurationException() {
        super("the guest of the VM is not configured for script execution");
        this.powerState = null;
    }

    public ServiceConfigurationException(VmSummaryProvider.POWER_STATE powerState) {
        super("the guest of the VM is not configured for script execution, the VM is " + powerState);
        this.powerState = powerState;
    }

    /**
     * @return the VM's power state when it is known, or null
     */
    public VmSummaryProvider.POWER_STATE getPowerState() {
        return powerState;
    }
}
