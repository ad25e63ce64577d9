/*
 * Reports Proxmox VE VMs through the shared machine reporting integration.
 */
package com.company.product.hypervisors.proxmox.reporting;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.reporting.core.integration.AbstractMachineReportingIntegration;

import org.springframework.stereotype.Component;

/**
 * Protection coverage and failed protection of Proxmox VE VMs.
 */
@Component
public class ProxmoxReportingIntegration extends AbstractMachineReportingIntegration {

    /**
     * All behaviour comes from the base class. This constructor only passes the VM class, the
     * hypervisor type, a name key and a fixed number.
     */
    public ProxmoxReportingIntegration() {
        super(VirtualMachine.class, CommonConstants.HvType.PROXMOX, "name.proxmox.vm", 40);
    }
}
