/*
 * Builds the SQL for the global-search replica category on Proxmox. It is a single query listing
 * each VM that has savepoints, tagged with constant type and hypervisor names, and is returned as
 * a one-element list.
 */
package com.company.product.hypervisors.proxmox.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GlobalSearchProxmoxReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(buildSqlQueryFindVmReplica(searchText));
    }

    private String buildSqlQueryFindVmReplica(String searchText) {
        // The inner join on Savepoints lists only VMs that have savepoints; savepoints with no
        // matching VM give no row.
        String sql = " select proxmox.id as id, " +
                "proxmox.name as name, " +
                "'" + ApiConstants.PROXMOX_TYPE.PROXMOX_VM.toString() + "' as type, " +
                "'" + ApiConstants.HvType.PROXMOX.toString() + "' as hvtype " +
                "from proxmox_VirtualMachines as proxmox join Savepoints sp on proxmox.id = sp.proxmoxVmSavepointId ";
        // A null or empty search text omits the filter, so every VM with a savepoint is listed;
        // otherwise the caller must bind the :searchText named parameter.
        if (!StringUtils.isEmpty(searchText)) {
            sql += " where lower(proxmox.name) like :searchText";
        }
        // Grouping collapses the one-row-per-savepoint join into one row per VM.
        sql += " group by proxmox.id, proxmox.name ";
        return sql;
    }

}
