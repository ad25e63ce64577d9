/*
 * Tenant-assigned Hyper-V hosts and clusters, each as a count beside a list, with chained Lombok
 * setters.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Inventory assigned to tenants: Hyper-V hosts and clusters.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TenantInventoryData {

    private int noOfAssignedHypervHosts;
    /**
     * Empty on construction, so a new object returns a list, not null.
     */
    private List<AssignedHypervHost> assignedHyperVHost = new ArrayList<>();
    private int noOfAssignedHypervClusters;
    private List<AssignedHypervCluster> assignedHypervCluster = new ArrayList<>();
}
