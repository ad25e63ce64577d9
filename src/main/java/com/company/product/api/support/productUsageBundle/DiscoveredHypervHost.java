/*
 * Lombok @Data value with equality over all fields and chained setters; its int counts read zero
 * until set.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A discovered standalone Hyper-V host.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DiscoveredHypervHost {

    private String version;
    private int noOfSocket;
    private int noOfVm;
}
