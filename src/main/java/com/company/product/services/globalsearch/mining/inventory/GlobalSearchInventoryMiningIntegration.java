package com.company.product.services.globalsearch.mining.inventory;

import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A category of inventory items (protected, unprotected, replicas): the union of every hypervisor
 * type's query for it; a type without one (null) is left out.
 */
public abstract class GlobalSearchInventoryMiningIntegration implements GlobalSearchDataMining {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    protected abstract String buildQuery(GlobalSearchHypervisorQueryBuilder builder, String searchText);

    @Override
    public String buildQuery(String searchText) {
        return integrationLocatorService.getIntegrations(GlobalSearchHypervisorQueryBuilder.class).getIntegrations().stream()
                .map(builder -> buildQuery(builder, searchText)).filter(Objects::nonNull).collect(Collectors.joining(UNION_ALL));
    }
}
