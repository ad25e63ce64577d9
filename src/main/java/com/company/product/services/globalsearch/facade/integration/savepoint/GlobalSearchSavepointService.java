package com.company.product.services.globalsearch.facade.integration.savepoint;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.integration.savepoint.query.search.GlobalSearchSavepointQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Finds recovery points for the global search.
 */
@Service
public class GlobalSearchSavepointService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Qualifier("sessionFactory")
    private SessionFactory sessionFactory;

    /**
     * At most {@code limit} recovery points (all when not positive) of the backups having a point
     * whose name contains the search text (case-insensitive; every point for an empty text).
     */
    @Transactional(readOnly = true)
    public List<ItemDto> searchByName(String searchText, int limit) {
        return new GlobalSearchSavepointQueryBuilder(integrationLocatorService, sessionFactory)
                .setSearchText(searchText)
                .setLimit(limit)
                .getResults();
    }
}
