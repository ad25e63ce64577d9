/*
 * Plugs Hyper-V VMs into the shared machine reporting base class; all report logic lives there,
 * and this subclass supplies only constructor arguments.
 */
package com.company.product.hypervisors.hyperv.reporting;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.reporting.core.integration.AbstractMachineReportingIntegration;

import org.springframework.stereotype.Component;

/**
 * Protection coverage and failed protection of Hyper-V VMs.
 */
@Component
public class HypervReportingIntegration extends AbstractMachineReportingIntegration {

    public HypervReportingIntegration() {
        // The entity class and hypervisor type are fixed here, so this bean reports on Hyper-V
        // VirtualMachine records.
        super(VirtualMachine.class, CommonConstants.HvType.HYPERV, "name.hyperv.vm", 20);
    }
}
