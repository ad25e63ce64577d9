/*
 * Builds and runs the HQL for the savepoint category of global search. The query selects id, name,
 * the SAVEPOINT type literal, the backup object's hvType and the backup-object savepoint id as
 * specificInfo. It is narrowed by name text and excluded source types only when those are set.
 * getResults binds just the parameters that made it into the query, caps rows at limit and maps
 * them through the inherited result transformer.
 */
package com.company.product.services.globalsearch.facade.integration.savepoint.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQueryBuilder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;

public class GlobalSearchSavepointQueryBuilder extends GlobalSearchCategoryQueryBuilder {

    private static final String SEARCH_TEXT_PARAM = "searchText";
    private static final String SOURCE_TYPE_PARAM = "excludedSourceTypes";
    private List<BackupObject.SOURCE_TYPE> excludedSourceTypes;

    public GlobalSearchSavepointQueryBuilder(final IntegrationLocatorService integrationLocatorService,
                                             final SessionFactory sessionFactory) {
        super(integrationLocatorService, sessionFactory);
    }

    public List<BackupObject.SOURCE_TYPE> getExcludedSourceTypes() {
        return excludedSourceTypes;
    }

    /**
     * Returns this for chaining; null or an empty list means no source type is excluded.
     */
    public GlobalSearchSavepointQueryBuilder setExcludedSourceTypes(final List<BackupObject.SOURCE_TYPE> excludedSourceTypes) {
        this.excludedSourceTypes = excludedSourceTypes;
        return this;
    }

    @Override
    protected Query buildQuery() {
        return sessionFactory.getCurrentSession().createQuery(buildHqlQueryFindSavepoint());
    }

    @Override
    protected ApiConstants.GLOBAL_SEARCH_CATEGORY getCategory() {
        return ApiConstants.GLOBAL_SEARCH_CATEGORY.SAVEPOINT;
    }

    private String buildHqlQueryFindSavepoint() {
        // The left join keeps savepoints that have no backup object; their hvType comes back null.
        String hql = "select s.id, s.name, '" + ApiConstants.TYPE.SAVEPOINT + "', bo.hvType, s.backupObjectSavepointId specificInfo from " + Savepoint.class.getName() + " s left join BackupObject bo ON s.backupObjectSavepointId = bo.id ";
        final boolean searchByName = !StringUtils.isEmpty(searchText);
        if (searchByName) {
            // Matching is on the backup-object savepoint id, so every savepoint sharing that id
            // with a name match is returned; the lowercased name is compared with the bound text
            // as given.
            hql += " where s.backupObjectSavepointId in";
            hql += " (select sp.backupObjectSavepointId from " + Savepoint.class.getName() + " sp where lower(sp.name) like :" + SEARCH_TEXT_PARAM + " order by lower(sp.name), sp.id)";
        }
        if (CollectionUtils.isNotNullAndNotEmpty(excludedSourceTypes)) {
            // With text and one excluded type the tail reads "where s.backupObjectSavepointId in
            // (...) and (bo.id is null or ...)"; with no text it starts with where.
            hql += searchByName ? " and" : " where";
            hql += " (bo.id is null or bo.sourceType not in (:" + SOURCE_TYPE_PARAM + "))";
        }

        return hql;
    }

    @Override
    public List<ItemDto> getResults() {
        final Query query = buildQuery();
        query.setMaxResults(limit);

        // Each parameter is bound under the same condition that put it into the HQL, since binding
        // a name the query lacks is rejected.
        if (!StringUtils.isEmpty(searchText)) {
            query.setParameter(SEARCH_TEXT_PARAM, searchText);
        }
        if (CollectionUtils.isNotNullAndNotEmpty(excludedSourceTypes)) {
            query.setParameter(SOURCE_TYPE_PARAM, excludedSourceTypes);
        }

        return query.setResultTransformer(getResultTransformer()).list();
    }
}
