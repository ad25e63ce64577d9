package com.company.product.api.hypervisors.hyperv.transporter.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The Hyper-V host a transporter was deployed to.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class HypervDeploymentInfoDto {

    private String hypervHostname;
    private String hypervHostVid;
}
