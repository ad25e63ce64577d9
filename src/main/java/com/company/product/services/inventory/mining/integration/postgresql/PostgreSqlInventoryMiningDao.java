/*
 * Builds and runs native SQL that lists and counts discovery items for inventory mining on
 * PostgreSQL. Each integration from the parent DAO contributes a subquery built from the request's
 * search text, and buildFromClause joins them into one union. getDiscoveryItems sorts that union,
 * numbers its rows, keeps one page and maps each row to a DTO through the inner transformer.
 * countDiscoveryItems counts the same union. Both run in the Hibernate session bound to the
 * current context.
 */
package com.company.product.services.inventory.mining.integration.postgresql;

import com.company.product.services.inventory.mining.InventoryMiningDao;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.stereotype.Repository;

@Repository
public class PostgreSqlInventoryMiningDao extends InventoryMiningDao {

    // language=SQL
    private static final String SELECT_DISCOVERY_ITEMS_TEMPLATE =
            "Select * from (" +
            "SELECT id as id, " +
                    "name as name, " +
                    "MASTERTENANTVID as MASTERTENANTVID, " +
                    "TYPE as TYPE, " +
                    "itemTypeDisplay, " +
                    "row_number() OVER () as rownum " +
                    "FROM ";

    /**
     * Subqueries appear in the integration list's order; UNION ALL keeps duplicates, so an item
     * returned by two integrations appears twice.
     */
    private String buildFromClause(GetDiscoveryItemListRequest request) {
        List<String> subQueries = getIntegrations().stream()
                .map(integration -> integration.buildQuery(request.getSearchText()))
                .collect(Collectors.toList());

        // Combine the per-integration subqueries into a single result set
        return String.join(" UNION ALL ", subQueries);
    }

    @Override
    public List<DiscoveryItemMiningDto> getDiscoveryItems(final GetDiscoveryItemListRequest request, long count) {

        final String sort = resolveSafeSort(request);
        // Descending unless a filter exists and asks for ascending order, so a null request or
        // filter sorts by the resolved column descending.
        boolean ascending = request != null && request.getFilter() != null && request.getFilter().getSortAsc();

        StringBuilder querySB = new StringBuilder(SELECT_DISCOVERY_ITEMS_TEMPLATE);
        querySB.append(" ( SELECT * FROM ( " + buildFromClause(request) + " ) as sub_select ");
        // With the template this nests three levels: the union as sub_select, its ordered form as
        // sorted, and the numbered rows as results. The final parenthesis closes the one the
        // template opens.
        querySB.append(" order by " + sort + (ascending ? " ASC" : " DESC") + " ) as sorted ) as results ");
        // Start is exclusive and end inclusive: with start 20, a page count of 10 and count 25,
        // end is min(25, 30) = 25 and rows 21 to 25 come back.
        querySB.append("WHERE rownum > :start AND rownum <= :end ");

        String queryStr = querySB.toString();

        Query query = sessionFactory.getCurrentSession().createSQLQuery(queryStr);

        if (request != null) {
            // Bound only for non-empty text, which is the same text buildFromClause passed to each
            // integration.
            if (StringUtils.isNotEmpty(request.getSearchText())) {
                query.setParameter("searchText", request.getSearchText());
            }
        }

        final boolean hasFilter = request != null && request.getFilter() != null;
        query.setParameter("start", hasFilter ? request.getFilter().getStart() : 0);
        // Without a filter, start is 0 and end is count, so rows 1 to count are returned.
        query.setParameter("end", hasFilter ? Math.min(count, request.getFilter().getStart() + request.getFilter().getCount()) : count);

        return query.setResultTransformer(new DiscoveryItemInfoTransformer()).list();
    }

    @Override
    public long countDiscoveryItems(GetDiscoveryItemListRequest request) {
        StringBuilder querySB = new StringBuilder("SELECT COUNT(*) FROM ");
        querySB.append(" ( " + buildFromClause(request) + " ) as counting ");

        Query query = sessionFactory.getCurrentSession().createSQLQuery(querySB.toString());

        if (StringUtils.isNotEmpty(request.getSearchText())) {
            query.setParameter("searchText", request.getSearchText());
        }

        // COUNT(*) yields one row holding one value; the code accepts either a BigInteger or an
        // Integer and widens both to long.
        Object count = query.list().get(0);

        return count instanceof BigInteger ? ((BigInteger) count).longValue() : (Integer) count;
    }

    private class DiscoveryItemInfoTransformer implements ResultTransformer {

        @Override
        public Object transformTuple(final Object[] tuple, final String[] aliases) {
            // The tuple indexes follow the select list: id, name, MASTERTENANTVID, TYPE,
            // itemTypeDisplay. The rownum column is ignored. A null display value stays null.
            return new DiscoveryItemMiningDto()
                    .setId(tuple[0] instanceof BigInteger ? ((BigInteger) tuple[0]).longValue() : (Long) tuple[0])
                    .setName((String) tuple[1])
                    .setMasterVid((String) tuple[2])
                    .setType((String) tuple[3])
                    .setItemTypeDisplay(tuple[4] == null ? null : String.valueOf(tuple[4])) ;

        }

        @Override
        public List transformList(final List collection) {
            // Rows are already DTOs after transformTuple, so the list is returned unchanged.
            return collection;
        }

    }
}
