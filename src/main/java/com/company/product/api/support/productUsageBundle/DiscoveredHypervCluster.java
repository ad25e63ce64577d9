package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A host of a discovered Hyper-V cluster: its sockets and VMs.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DiscoveredHypervCluster {

    private int noOfSocket;
    private int noOfVm;
}
