/*
 * Builds the SQL text that global search runs to find AMIs with at least one savepoint, and
 * returns it as a one-element list.
 */
package com.company.product.hypervisors.aws.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GlobalSearchAwsReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(final String searchText) {
        return CollectionUtils.arl(buildSqlQueryFindInstanceReplicas(searchText));
    }

    private String buildSqlQueryFindInstanceReplicas(final String searchText) {
        // The inner join drops savepoints with no matching AMI, so no row has a null id
        // or name.
        String sql = " select aws.id as id, aws.name as name, '" + ApiConstants.AWS_TYPE.AWS_AMI + "' as type, '" + ApiConstants.HvType.AWS + "' as hvtype" +
                " from aws_Ami as aws" +
                " inner join Savepoints sp on aws.id = sp.amiId";
        // With null or empty text no where clause is added, so every AMI with a savepoint is
        // listed; otherwise the caller must bind :searchText.
        if (!StringUtils.isEmpty(searchText)) {
            sql += " where lower(aws.name) like :searchText";
        }
        // Grouping collapses an AMI that has several savepoints into one row.
        sql += " group by aws.id, aws.name ";
        return sql;
    }
}
