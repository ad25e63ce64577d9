/*
 * Feeds the global search its replicas: for each hypervisor builder it returns that builder's
 * replica query, and the base class joins these queries with UNION ALL.
 */
package com.company.product.services.globalsearch.mining.inventory;

import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;

import org.springframework.stereotype.Service;

/**
 * Replicas (machines with recovery points) of every hypervisor type.
 */
@Service
public class GlobalSearchReplicaMiningIntegration extends GlobalSearchInventoryMiningIntegration {

    @Override
    protected String buildQuery(GlobalSearchHypervisorQueryBuilder builder, String searchText) {
        // A null result leaves this hypervisor type out of the union.
        return builder.buildReplicaQuery(searchText);
    }
}
