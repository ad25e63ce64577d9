/*
 * Builds SQL for Proxmox in the global search mining step. For protected or unprotected searches
 * it joins three queries, over VMs, clusters and hosts, all made by the inherited template
 * builder. The replica query lists each VM that has a savepoint once.
 */
package com.company.product.hypervisors.proxmox.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchProxmoxQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    /**
     * hvType holds the HvType ordinal as text, not its name, so reordering that enum changes the
     * value. uuid, subType and specificInfo are always empty here. The opening parenthesis is
     * closed by GROUP_BY.
     */
    private final static String REPLICA_TEMPLATE = "( " +
            "SELECT vm.id AS id, " +
            "CAST(vm.name AS VARCHAR) AS name, " +
            "'" + GlobalSearchConstants.CATEGORY.REPLICA + "' AS category, CAST("+ ApiConstants.HvType.PROXMOX.ordinal()+" AS VARCHAR) AS hvType, '' AS uuid, " +
            "'" + ApiConstants.PROXMOX_TYPE.PROXMOX_VM + "' AS type, " +
            "CAST('' AS VARCHAR) AS subType, '' AS specificInfo " +
            "FROM proxmox_VirtualMachines AS vm join Savepoints sp  on vm.id = sp.proxmoxVmSavepointId ";

    /**
     * Appended only for non-empty search text, and the caller binds :searchText.
     */
    private final static String REPLICA_WHERE = " where lower(vm.name) like :searchText";

    private final static String GROUP_BY = " group by vm.id, vm.name )";

    @Override
    public String buildQueryForProtected(final String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(final String searchText) {
        return buildQueryFor(false, searchText);
    }

    private String buildQueryFor(final boolean isProtected, final String searchText) {
        final String category = isProtected ? protectedCategory : unProtectedCategory;
        // The first argument is true only for the VM query; the cluster and host queries differ
        // from it only in table and type.
        final List<String> queries = CollectionUtils.arl(buildQueryFromTemplate(true, category, "proxmox_VirtualMachines", ApiConstants.PROXMOX_TYPE.PROXMOX_VM.toString(), ApiConstants.HvType.PROXMOX.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(false, category, "proxmox_Clusters", ApiConstants.PROXMOX_TYPE.PROXMOX_CLUSTER.toString(), ApiConstants.HvType.PROXMOX.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(false, category, "proxmox_Hosts", ApiConstants.PROXMOX_TYPE.PROXMOX_HOST.toString(), ApiConstants.HvType.PROXMOX.ordinal(), isProtected, searchText)
        );

        // UNION ALL keeps any duplicate rows across the three queries.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(final String searchText) {
        // With null or "" the result is the template followed directly by GROUP_BY; with "ab" the
        // where clause sits between them.
        return REPLICA_TEMPLATE + (!StringUtils.isEmpty(searchText) ? REPLICA_WHERE : StringUtils.EMPTY) + GROUP_BY;
    }

}
