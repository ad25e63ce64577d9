/*
 * @Data bean with chained setters; it holds Hyper-V hosts in a list, while Hyper-V clusters are
 * kept only as a count.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The inventory: Hyper-V hosts and Oracle databases.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class InventoryData {

    private int noOfHyperVHostCluster;
    /**
     * Starts empty, not null; the setter can still replace it with null.
     */
    private List<HypervHost> hyperVHost = new ArrayList<>();
    private int noOfOracleDbs;
    private List<OracleDatabase> oracleDatabase = new ArrayList<>();
}
