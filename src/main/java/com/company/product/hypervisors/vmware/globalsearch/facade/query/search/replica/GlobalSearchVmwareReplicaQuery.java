package com.company.product.hypervisors.vmware.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants.HvType;
import com.company.product.api.constants.ApiConstants.VMWARE_TYPE;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GlobalSearchVmwareReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(buildSqlQueryFindVmReplica(searchText));
    }

    /**
     * Savepoints is inner-joined, so only VMs that have at least one savepoint are returned. The
     * grouping then folds all savepoints of one VM into a single row.
     */
    private String buildSqlQueryFindVmReplica(String searchText) {
        // @formatter:off
        String sql = " select vmware.id as id, vmware.name as name, '" + VMWARE_TYPE.VM.toString() + "' as type, '" +
        			 HvType.VMWARE.toString() + "' as hvtype from vmware_VirtualMachines as vmware inner join " +
        			 "Savepoints sp on vmware.id = sp.vmwareVmSavepointId ";
        
        // The :searchText parameter is only in the SQL when text is given, so the caller binds it
        // only then.
        if (!StringUtils.isEmpty(searchText)) {
            sql += " where lower(vmware.name) like :searchText";
        }
        
        sql += " group by vmware.id, vmware.name ";

        return sql;
        // @formatter:on
    }
}
