/*
 * Adds Nutanix AHV VMs to the shared machine reporting. The class has no code of its own; it only
 * hands the base class the VM entity, the hypervisor type, a message key and the value 30.
 */
package com.company.product.hypervisors.nutanix.reporting;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.reporting.core.integration.AbstractMachineReportingIntegration;

import org.springframework.stereotype.Component;

/**
 * Protection coverage and failed protection of Nutanix AHV VMs.
 */
@Component
public class NutanixReportingIntegration extends AbstractMachineReportingIntegration {

    public NutanixReportingIntegration() {
        super(VirtualMachine.class, CommonConstants.HvType.NUTANIX, "name.nutanix.vm", 30);
    }
}
