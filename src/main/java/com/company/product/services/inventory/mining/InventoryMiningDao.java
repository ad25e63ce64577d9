/*
 * Runs discovery-item searches across all hypervisors as one native SQL query. The FROM clause is
 * the UNION ALL of the subqueries from each registered InventoryHypervisorQueryBuilder, with the
 * search text bound once as :searchText. countDiscoveryItems counts that union. getDiscoveryItems
 * sorts it, numbers rows with rownum, and returns the slice between start and end as DTOs. Because
 * the total count caps the end of the page, a caller needs the count before fetching a page.
 */
package com.company.product.services.inventory.mining;

import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;
import com.company.product.services.inventory.mining.filter.InventoryDiscoveryItemFilter;
import com.company.product.services.inventory.mining.integration.InventoryMiningIntegration;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class InventoryMiningDao implements InventoryMiningIntegration {
    @Autowired
    @Qualifier("sessionFactory")
    protected SessionFactory sessionFactory;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    protected static final String UNION_ALL = " UNION ALL ";
    protected static final String ORDER_BY = " order by ";
    protected static final String DEFAULT_SORT = "name";

    /**
     * The outer select lists columns in the order DiscoveryItemInfoTransformer reads them by
     * position; r__ is the row number that the paging WHERE filters on.
     */
    protected static final String SELECT_DISCOVERY_ITEMS_TEMPLATE = "Select * from (SELECT id, name, MASTERTENANTVID, TYPE, itemTypeDisplay, rownum r__ FROM ";
    protected static final String COUNT_DISCOVERY_ITEMS_TEMPLATE = "SELECT COUNT(*) FROM ";

    /**
     * Every builder receives the same search text, so one binding of :searchText serves all
     * subqueries.
     */
    private String buildFromClause(GetDiscoveryItemListRequest request) {
        List<String> subQueries = getIntegrations().stream().map(item -> item.buildQuery(request.getSearchText()))
                .collect(Collectors.toList());
        return String.join(UNION_ALL, subQueries);
    }

    @Override
    public List<DiscoveryItemMiningDto> getDiscoveryItems(GetDiscoveryItemListRequest request, long totalCount) {
        // The sort column is concatenated into the SQL rather than bound, so only the value
        // whitelisted by resolveSafeSort is used.
        String safeSort = resolveSafeSort(request);
        // Without a filter, or when the filter does not ask for ascending order, the order is
        // descending.
        boolean asc = request != null && request.getFilter() != null && request.getFilter().getSortAsc();

        StringBuilder queryBuilder = new StringBuilder(SELECT_DISCOVERY_ITEMS_TEMPLATE)
                .append(" ( SELECT * FROM ( ").append(buildFromClause(request)).append(" ) ")
                .append(ORDER_BY).append(safeSort).append(asc ? " ASC" : " DESC")
                .append(" ) ) as results ")
                .append("WHERE r__ > :start AND r__ <= :end ");

        Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        // Bound only when non-empty, matching buildWhereClause, which adds the :searchText
        // condition only in that case.
        if (request != null && StringUtils.isNotEmpty(request.getSearchText())) {
            nativeQuery.setParameter("searchText", request.getSearchText());
        }
        boolean hasFilter = request != null && request.getFilter() != null;
        // Example: start 20, count 10 and total 25 give end min(25, 30) = 25, so rows 21 to 25 are
        // returned. Without a filter, rows 1 to totalCount are returned.
        nativeQuery.setParameter("start", hasFilter ? request.getFilter().getStart() : 0);
        nativeQuery.setParameter("end", hasFilter
                ? Math.min(totalCount, request.getFilter().getStart() + request.getFilter().getCount())
                : totalCount);
        return nativeQuery
                .setResultTransformer(new DiscoveryItemInfoTransformer()).list();
    }


    @Override
    public long countDiscoveryItems(GetDiscoveryItemListRequest request) {

        StringBuilder queryBuilder = new StringBuilder(COUNT_DISCOVERY_ITEMS_TEMPLATE)
                .append(" ( ")
                .append(buildFromClause(request))
                .append(" ) ")
                .append("as counting ");

        Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        if (StringUtils.isNotEmpty(request.getSearchText())) {
            nativeQuery.setParameter("searchText", request.getSearchText());
        }

        // COUNT(*) comes back as either BigInteger or Integer, and both are widened to long.
        Object o = nativeQuery.list().get(0);
        return o instanceof BigInteger ? ((BigInteger) o).longValue() : (Integer) o;
    }

    /**
     * Columns are read by position in the order set by SELECT_DISCOVERY_ITEMS_TEMPLATE, and
     * aliases are ignored. A null itemTypeDisplay stays null.
     */
    private class DiscoveryItemInfoTransformer implements ResultTransformer {

        @Override
        public Object transformTuple(final Object[] tuple, final String[] aliases) {
            // The id is accepted as BigInteger or Long; itemTypeDisplay goes through
            // String.valueOf, so a non-String value still becomes text.
            return new DiscoveryItemMiningDto()
                    .setId(tuple[0] instanceof BigInteger ? ((BigInteger) tuple[0]).longValue() : (Long) tuple[0])
                    .setName((String) tuple[1])
                    .setMasterVid((String) tuple[2])
                    .setType((String) tuple[3])
                    .setItemTypeDisplay(tuple[4] == null ? null : String.valueOf(tuple[4]));
        }

        @Override
        public List transformList(final List collection) {
            // Rows are already converted one at a time in transformTuple, so the list is passed
            // through unchanged.
            return collection;
        }
    }

    protected Collection<InventoryHypervisorQueryBuilder> getIntegrations(){
        // The iteration order of the registered builders decides the order of the UNION ALL parts.
        return integrationLocatorService.getIntegrations(InventoryHypervisorQueryBuilder.class).getIntegrations();
    }
    /**
     * A missing filter or blank sort falls back to name. Otherwise the trimmed, lowercased value
     * is checked by FilterUtils against the filter's sortable map, again with name as the
     * fallback.
     */
    protected String resolveSafeSort(GetDiscoveryItemListRequest request) {
        if (request == null || request.getFilter() == null) return DEFAULT_SORT;
        String raw = request.getFilter().getSort();
        if (StringUtils.isBlank(raw)) return DEFAULT_SORT;
        String candidateLower = raw.trim().toLowerCase();
        return FilterUtils.validateAndResolveSortColumn(
                InventoryDiscoveryItemFilter.getSortableMap(),
                candidateLower,
                DEFAULT_SORT
        );
    }
}
