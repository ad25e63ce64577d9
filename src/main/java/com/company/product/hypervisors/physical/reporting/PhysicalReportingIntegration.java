/*
 * Registers physical machines with the shared machine reporting integration. The constructor
 * passes the PhysicalMachine class, the PHYSICAL hypervisor type, a message key and a number, and
 * the superclass does the rest.
 */
package com.company.product.hypervisors.physical.reporting;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.reporting.core.integration.AbstractMachineReportingIntegration;

import org.springframework.stereotype.Component;

/**
 * Protection coverage and failed protection of physical machines.
 */
@Component
public class PhysicalReportingIntegration extends AbstractMachineReportingIntegration {

    public PhysicalReportingIntegration() {
        super(PhysicalMachine.class, CommonConstants.HvType.PHYSICAL, "name.physical.machine", 70);
    }
}
