package com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GlobalSearchNutanixReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(
                buildSqlQueryFindVmReplica(searchText)
        );
    }

    private String buildSqlQueryFindVmReplica(String searchText) {
        // The inner join keeps only VMs that have savepoints, and group by collapses a VM with many
        // savepoints into one row. Savepoints with no matching VM are left out by the join.
        String sql = " select " +
                "nutanix.id as id, " +
                "nutanix.name as name, " +
                "'" + NutanixConstants.TYPE.NUTANIX_VM.toString() + "' as type, " +
                "'" + ApiConstants.HvType.NUTANIX.toString() + "' as hvtype from nutanix_VirtualMachines as nutanix inner join Savepoints sp on nutanix.id = sp.nutanixVmSavepointId ";

        // The :searchText parameter exists only for non-empty text. Only the column is lowered, so
        // the bound pattern must already be lowercase.
        if (!StringUtils.isEmpty(searchText)) {
            sql += " where lower(nutanix.name) like :searchText";
        }

        sql += " group by nutanix.id, nutanix.name ";

        return sql;
    }
}
