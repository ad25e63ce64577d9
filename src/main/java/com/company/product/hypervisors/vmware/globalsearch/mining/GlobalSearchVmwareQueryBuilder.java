/*
 * Builds SQL text for the VMware global search. The protected and unprotected queries each join
 * seven per-table subqueries with UNION ALL. The replica query lists virtual machines that have
 * savepoints. The methods only return strings, and the :searchText parameter is left for the
 * caller to bind.
 */
package com.company.product.hypervisors.vmware.globalsearch.mining;

import com.company.product.api.constants.ApiConstants.HvType;
import com.company.product.api.constants.ApiConstants.VMWARE_TYPE;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchVmwareQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    /**
     * The inner join on Savepoints keeps only VMs with at least one savepoint. hvType holds the
     * enum ordinal as text, not its name. The parenthesis opened here is closed only by GROUP_BY.
     */
    private static final String REPLICA_TEMPLATE = "( SELECT vm.id AS id, CAST(vm.name AS VARCHAR) AS name, '" + GlobalSearchConstants.CATEGORY.REPLICA + "' AS category, "
            + "CAST("+HvType.VMWARE.ordinal()+" AS VARCHAR" + ") AS hvType, '' AS uuid, '" + VMWARE_TYPE.VM + "' AS type, CAST('' AS VARCHAR) AS subType, '' AS specificInfo FROM vmware_VirtualMachines AS vm join " +
                                                        "Savepoints sp  on vm.id = sp.vmwareVmSavepointId ";
    private static final String REPLICA_WHERE = " where lower(vm.name) like :searchText";
    /**
     * Grouping folds all savepoints of one VM into a single row, so each VM appears once.
     */
    private static final String GROUP_BY = " group by vm.id, vm.name )";

    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    /**
     * The first argument is true for all seven tables, so the two public entry points differ only
     * in category and the protected flag.
     */
    private String buildQueryFor(boolean isProtected, String searchText) {
        String category = isProtected ? protectedCategory : unProtectedCategory;

        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, category, "vmware_VirtualMachines", VMWARE_TYPE.VM.toString(), HvType.VMWARE.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(true, category, "vmware_Clusters", VMWARE_TYPE.VMWARE_CLUSTER.toString(), HvType.VMWARE.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(true, category, "vmware_Datacenters", VMWARE_TYPE.VMWARE_DATACENTER.toString(), HvType.VMWARE.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(true, category, "vmware_Folders", VMWARE_TYPE.VMWARE_FOLDER.toString(), HvType.VMWARE.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(true, category, "vmware_Hosts", VMWARE_TYPE.VMWARE_ESX.toString(), HvType.VMWARE.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(true, category, "vmware_ResourcePools", VMWARE_TYPE.VMWARE_RESOURCE_POOL.toString(), HvType.VMWARE.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(true, category, "vmware_VcHosts", VMWARE_TYPE.VMWARE_VC.toString(), HvType.VMWARE.ordinal(), isProtected, searchText));

        // UNION ALL keeps duplicates, and SQL requires every subquery to return the same number of
        // columns.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(final String searchText) {
        // A null or empty searchText drops the filter. For "", the result is REPLICA_TEMPLATE plus
        // " group by vm.id, vm.name )", which matches every VM with a savepoint. GROUP_BY is
        // appended in every case because it closes the parenthesis.
        return REPLICA_TEMPLATE + (!StringUtils.isEmpty(searchText) ? REPLICA_WHERE : "") + GROUP_BY;
    }
}
