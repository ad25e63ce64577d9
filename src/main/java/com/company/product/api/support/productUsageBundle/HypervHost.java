/*
 * @Data bean with equals, hashCode and chained setters; its int counts read zero until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A Hyper-V host of the inventory.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class HypervHost {

    private String hyperVHypervisorType;
    private String hyperVHypervisorVersion;
    private int noOfHyperVSocket;
    private int noOfVmsHyperV;
}
