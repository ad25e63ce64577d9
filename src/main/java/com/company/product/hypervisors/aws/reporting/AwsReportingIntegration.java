/*
 * Ties the shared machine reporting integration to EC2 instances under the AWS hypervisor type.
 */
package com.company.product.hypervisors.aws.reporting;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.reporting.core.integration.AbstractMachineReportingIntegration;

import org.springframework.stereotype.Component;

/**
 * Protection coverage and failed protection of EC2 instances.
 */
@Component
public class AwsReportingIntegration extends AbstractMachineReportingIntegration {

    public AwsReportingIntegration() {
        // The superclass receives the entity class, hypervisor type and key; the remaining value
        // is passed through as given.
        super(Ec2Instance.class, CommonConstants.HvType.AWS, "name.aws.ec2instance", 60);
    }
}
