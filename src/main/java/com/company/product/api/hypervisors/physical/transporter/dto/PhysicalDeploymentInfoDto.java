package com.company.product.api.hypervisors.physical.transporter.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The physical machine a transporter (agent) was deployed to.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PhysicalDeploymentInfoDto {

    private String physicalMachineName;
    private String physicalMachineVid;
}
