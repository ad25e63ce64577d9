package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A Hyper-V cluster host assigned to a tenant: its sockets and VMs.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AssignedHypervCluster {

    private int noOfSocket;
    private int noOfVm;
}
