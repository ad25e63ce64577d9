/*
 * Passes the VMware VM entity type, the VMware hypervisor type, a message key and the number 10 to
 * the shared machine reporting base; this class adds no behaviour of its own.
 */
package com.company.product.hypervisors.vmware.reporting;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.reporting.core.integration.AbstractMachineReportingIntegration;

import org.springframework.stereotype.Component;

/**
 * Protection coverage and failed protection of vSphere VMs.
 */
@Component
public class VmwareReportingIntegration extends AbstractMachineReportingIntegration {

    public VmwareReportingIntegration() {
        // The arguments go to the base constructor unchanged, and what they mean is settled there.
        super(VirtualMachine.class, CommonConstants.HvType.VMWARE, "name.vmware.vm", 10);
    }
}
