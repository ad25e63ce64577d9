/*
 * Builds the single SQL query that lists Hyper-V virtual machines having at least one matching
 * Savepoints row, with constant type and hvtype columns. buildSqlQueries returns it as a
 * one-element list.
 */
package com.company.product.hypervisors.hyperv.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * SQL Query building service, that build Replicated Hyper-V Vms
 */
public class GlobalSearchHypervReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(buildSqlQueryFindVmReplica(searchText));
    }

    private String buildSqlQueryFindVmReplica(String searchText) {
        StringBuilder queryBuilder = new StringBuilder(" select hyperv.id as id, ");
        queryBuilder.append("hyperv.name as name, ");
        queryBuilder.append("'").append(ApiConstants.HYPERV_TYPE.HYPERV_VM.toString()).append("' as type, ");
        queryBuilder.append("'").append(ApiConstants.HvType.HYPERV.toString()).append("' as hvtype ");
        queryBuilder.append(" from hyperv_VirtualMachines as hyperv inner join Savepoints sp on hyperv.id = sp.hypervVmSavepointId ");
        // A null or empty searchText leaves out the filter, so every VM with a savepoint is
        // listed. Otherwise the caller must bind :searchText, and because only the column is
        // lowercased, the bound pattern must be lower case to match.
        if (!StringUtils.isEmpty(searchText)) {
            queryBuilder.append(" where lower(hyperv.name) like :searchText");
        }
        // The inner join yields one row per matching savepoint, so grouping collapses them into
        // one row per VM.
        queryBuilder.append(" group by hyperv.id, hyperv.name ");
        return queryBuilder.toString();
    }

}
