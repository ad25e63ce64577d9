package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A standalone Hyper-V host assigned to a tenant.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AssignedHypervHost {

    private String hypervisorVersion;
    private int noOfSocket;
    private int noOfVmsInHyperVHosts;
}
