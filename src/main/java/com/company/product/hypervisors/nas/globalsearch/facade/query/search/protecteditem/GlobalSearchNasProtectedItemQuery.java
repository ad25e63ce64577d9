package com.company.product.hypervisors.nas.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * File shares that a job backs up (a job object has the share's vid as its source).
 */
public class GlobalSearchNasProtectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(buildSqlQuery(true, searchText));
    }

    /**
     * The file shares used (or, for the unprotected category, not used) as a job source; with
     * search text, only those whose name matches :searchText.
     */
    public static String buildSqlQuery(boolean isProtected, String searchText) {
        String type = NasConstants.TYPE.FILE_SHARE.getTypeName();
        String sql = " select fs.id as id, fs.name as name, '" + ApiConstants.NAS_TYPE.FILE_SHARE + "' as type, '"
                + ApiConstants.HvType.NAS + "' as hvtype from nas_FileShares as fs where "
                + (isProtected ? "" : "not ")
                + "exists (select 1 from JobObjects jo where jo.SourceVid = ('" + type + "-' || cast(fs.id as varchar)))";
        if (!StringUtils.isEmpty(searchText)) {
            sql += " and lower(fs.name) like :searchText";
        }
        return sql;
    }
}
