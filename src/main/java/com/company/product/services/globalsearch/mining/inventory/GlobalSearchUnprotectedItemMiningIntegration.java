/*
 * Feeds the global search its unprotected items: for each hypervisor builder it returns that
 * builder's unprotected query, and the base class joins these queries with UNION ALL.
 */
package com.company.product.services.globalsearch.mining.inventory;

import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;

import org.springframework.stereotype.Service;

/**
 * Inventory items that no job protects, of every hypervisor type.
 */
@Service
public class GlobalSearchUnprotectedItemMiningIntegration extends GlobalSearchInventoryMiningIntegration {

    @Override
    protected String buildQuery(GlobalSearchHypervisorQueryBuilder builder, String searchText) {
        // A null result leaves this hypervisor type out of the union.
        return builder.buildQueryForUnProtected(searchText);
    }
}
