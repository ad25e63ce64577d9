/*
 * Runs one native SQL query across several global-search categories. Each requested category's
 * GlobalSearchDataMining integration contributes a subquery, the subqueries are joined with UNION
 * ALL, and the union is either counted or numbered with row_number for one sorted page. countItems
 * and getItems build the same union, so a caller can count first and hand the total to getItems,
 * which caps the page end with it. Search text and integration-specific parameters are bound on
 * both queries. Each row becomes a GlobalDataItemDto through its category's integration.
 */
package com.company.product.services.globalsearch.mining;

import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalDataMiningDao {
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Rows are numbered over the sorted union and the outer select keeps a window of rnum; every
     * subquery must yield these eight column names.
     */
    private final static String SELECT_ITEMS_TEMPLATE = "Select * from (SELECT id, name, category, hvType, uuid, type, subType, specificInfo, row_number() over(";
    private final static String COUNT_ITEMS_TEMPLATE = "SELECT COUNT(*) FROM ";
    private final static String UNION_ALL = " UNION ALL ";
    private final static String ORDER_BY = " order by ";

    private final static String DEFAULT_SORT = "name";

    /**
     * Categories with no integration, or whose query building throws, are dropped silently, so the
     * union covers only the rest; if none remain the joined string is empty.
     */
    private String buildSubQueriesForSelect(final GetGlobalDataItemRequest request) {
        final List<String> queries = new ArrayList<>();

        request.getCategories().stream().forEach(item -> {
            IntegrationHolder<GlobalSearchDataMining> integrations = integrationLocatorService.getIntegrations(GlobalSearchDataMining.class);
            if (integrations != null && CollectionUtils.isNotEmpty(integrations.getIntegrations())) {
                try {
                    queries.add(integrations.get(item).buildQuery(request.getSearchText()));
                } catch (Throwable e) {
                    // a category whose query cannot be built is left out
                }
            }
        });
        return String.join(UNION_ALL, queries);
    }

    public List<GlobalDataItemDto> getItems(final GetGlobalDataItemRequest request, final long totalCount) {
        // The requested sort column is resolved through FilterUtils against GlobalSearchFilter's
        // sortable map with name as default, and the result is placed into the SQL text as is.
        final String safeSortColumn = FilterUtils.validateAndResolveSortColumn(GlobalSearchFilter.getSortableMap(), request.getFilter().getSort(), DEFAULT_SORT);
        final boolean asc = request.getFilter().getSortAsc();
        // Name becomes a second key in the same direction when sorting by anything else: sorting
        // by category descending gives "order by category DESC, name DESC".
        final String extraSort = !DEFAULT_SORT.equals(safeSortColumn) ? ", name" + (asc ? " ASC" : " DESC") : "";

        final StringBuilder queryBuilder = new StringBuilder(SELECT_ITEMS_TEMPLATE);
        queryBuilder.append(ORDER_BY).append(safeSortColumn).append(" ").append(asc ? "ASC" : "DESC").append(extraSort)
                .append(") as rnum FROM ( ").append(buildSubQueriesForSelect(request)).append(" ) as temp ) as items ")
                .append("WHERE rnum > :start AND rnum <= :end order by rnum ");

        final Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        nativeQuery.setParameter("start", request.getFilter().getStart());
        // The window is (start, end]: with start 20, count 10 and totalCount 25, end is min(25,
        // 30) = 25, so rows numbered 21 to 25 come back.
        nativeQuery.setParameter("end", Math.min(totalCount, request.getFilter().getStart() + request.getFilter().getCount()));

        if (StringUtils.isNotEmpty(request.getSearchText())) {
            // The text is lowercased before binding; escapedSearchText, with each backslash
            // doubled, is bound only when some subquery uses that name, since binding a name the
            // query lacks is rejected.
            final String searchText = request.getSearchText().toLowerCase();
            nativeQuery.setParameter("searchText", searchText);
            if (queryBuilder.toString().contains(":escapedSearchText")) {
                nativeQuery.setParameter("escapedSearchText", searchText.replace("\\", "\\\\"));
            }
        }

        // Integrations bind their own parameters on the same query after the shared ones.
        setExtraParameters(request, nativeQuery);
        return nativeQuery.setResultTransformer(new ItemInfoTransformer()).list();
    }

    public long countItems(final GetGlobalDataItemRequest request) {
        final StringBuilder queryBuilder = new StringBuilder(COUNT_ITEMS_TEMPLATE);
        queryBuilder.append(" ( ").append(buildSubQueriesForSelect(request)).append(" ) as countedItems");

        final Query nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());

        if (StringUtils.isNotEmpty(request.getSearchText())) {
            final String searchText = request.getSearchText().toLowerCase();
            nativeQuery.setParameter("searchText", searchText);
            if (queryBuilder.toString().contains(":escapedSearchText")) {
                nativeQuery.setParameter("escapedSearchText", searchText.replace("\\", "\\\\"));
            }
        }

        setExtraParameters(request, nativeQuery);

        // The count is the single value of the first row; it may arrive as BigInteger or Integer,
        // and either is widened to long.
        final Object o = nativeQuery.list().get(0);
        return o instanceof BigInteger ? ((BigInteger) o).longValue() : ((Integer) o).intValue();
    }

    /**
     * Reads columns by position in the order of SELECT_ITEMS_TEMPLATE, leaving the trailing rnum
     * unread. The category string picks the integration that converts hvType, type and subType and
     * then adjusts the finished DTO through setSpecificInfo.
     */
    private class ItemInfoTransformer implements ResultTransformer {
        @Override
        public Object transformTuple(final Object[] tuple, final String[] aliases) {
            final String category = (String) tuple[2];
            // The id is accepted as either BigInteger or Long and stored as long.
            final GlobalDataItemDto globalDataItemDto = new GlobalDataItemDto()
                    .setId(tuple[0] instanceof BigInteger ? ((BigInteger) tuple[0]).longValue() : ((Long) tuple[0]).longValue())
                    .setName((String) tuple[1])
                    .setCategory(category)
                    .setHvType(convertToHvTypeString(category, tuple[3]))
                    .setUuid((String) tuple[4])
                    .setType(convertType(tuple[5], category))
                    .setSubType(convertSubType(tuple[6], category))
                    .setSpecificInfo(tuple[7]);
            getIntegration(category).setSpecificInfo(globalDataItemDto);
            return globalDataItemDto;
        }

        @Override
        public List transformList(final List collection) {
            // Rows are returned as transformed, keeping the rnum order of the query.
            return collection;
        }

        private String convertToHvTypeString(String category, Object hvTypeObj) {
            return getIntegration(category).convertToHvTypeString(hvTypeObj);
        }

        private String convertSubType(final Object subType, String category) {
            return getIntegration(category).convertSubType(subType);
        }

        private String convertType(final Object type, String category) {
            return getIntegration(category).convertType(type);
        }
    }

    private GlobalSearchDataMining getIntegration(final GlobalSearchConstants.CATEGORY category) {
        return integrationLocatorService.getIntegrations(GlobalSearchDataMining.class).get(category);
    }

    /**
     * Converts the category text to the CATEGORY enum with DtoHelperService before the lookup.
     */
    private GlobalSearchDataMining getIntegration(final String category) {
        return integrationLocatorService.getIntegrations(GlobalSearchDataMining.class).get(DtoHelperService.convertTo(GlobalSearchConstants.CATEGORY.class, category));
    }

    /**
     * Lets each requested category's integration add its parameters; one that throws is skipped
     * and the others still run.
     */
    private void setExtraParameters(GetGlobalDataItemRequest request, Query nativeQuery) {
        request.getCategories().stream().forEach(item -> {
            try {
                getIntegration(item).setExtraParameter(request, nativeQuery);
            } catch (Throwable e) {
                // a category without a usable integration sets no parameters
            }
        });
    }
}
