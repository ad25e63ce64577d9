/*
 * @Data bean with chained setters and equality over all fields; every number is an int, so it
 * reads zero until set.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * What the inventory discovered, per platform.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DiscoveredInventoryData {

    private boolean hyperV;
    /**
     * These counts are fields of their own, so nothing here keeps them equal to the sizes of the
     * two lists below.
     */
    private int noOfDiscoveredHyperVHosts;
    private int noOfDiscoveredHyperVClusters;
    /**
     * Each list starts empty, not null.
     */
    private List<DiscoveredHypervHost> discoveredHypervHostList = new ArrayList<>();
    private List<DiscoveredHypervCluster> discoveredHypervClusterList = new ArrayList<>();
    private int noOfDiscoveredOracleDatabases;
    private int noOfDiscoveredWasabiAccounts;
}
