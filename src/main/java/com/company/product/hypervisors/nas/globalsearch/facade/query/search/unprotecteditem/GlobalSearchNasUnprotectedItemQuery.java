/*
 * Gives the global search the file shares that no job uses as a source, as a single SQL query.
 */
package com.company.product.hypervisors.nas.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.hypervisors.nas.globalsearch.facade.query.search.protecteditem.GlobalSearchNasProtectedItemQuery;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * File shares that no job backs up.
 */
public class GlobalSearchNasUnprotectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // Passing false makes the shared builder use "not exists" in the job-object test, so both
        // categories use the same name filter.
        return CollectionUtils.arl(GlobalSearchNasProtectedItemQuery.buildSqlQuery(false, searchText));
    }
}
