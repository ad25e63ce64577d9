/*
 * Hooks Cloud Director VMs into the shared machine reporting: the constructor hands the base class
 * the VM model class, the VCLOUD type, a label key and 50, and the base does all the work.
 */
package com.company.product.hypervisors.vcloud.reporting;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.reporting.core.integration.AbstractMachineReportingIntegration;

import org.springframework.stereotype.Component;

/**
 * Protection coverage and failed protection of Cloud Director VMs.
 */
@Component
public class VcloudReportingIntegration extends AbstractMachineReportingIntegration {

    public VcloudReportingIntegration() {
        super(VirtualMachine.class, CommonConstants.HvType.VCLOUD, "name.vcloud.vm", 50);
    }
}
