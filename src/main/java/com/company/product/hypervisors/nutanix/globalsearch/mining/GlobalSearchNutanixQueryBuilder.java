/*
 * Builds SQL text that finds Nutanix entries for global search. The protected and unprotected
 * queries join a virtual machine subquery and a cluster subquery with UNION ALL, and the flag
 * picks the category. The replica query returns virtual machines that have at least one savepoint,
 * one row per VM. The search text only decides whether a name filter is added; its value is bound
 * through :searchText.
 */
package com.company.product.hypervisors.nutanix.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchNutanixQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    /**
     * The template opens a parenthesis that GROUP_BY closes, so REPLICA_WHERE must sit between
     * them; hvType holds the enum ordinal cast to text.
     */
    private static final String REPLICA_TEMPLATE = "( SELECT nutanix.id AS id, CAST(nutanix.name AS VARCHAR) AS name, '" + GlobalSearchConstants.CATEGORY.REPLICA
            + "' AS category, CAST(" + ApiConstants.HvType.NUTANIX.ordinal() + " AS VARCHAR) AS hvType, '' AS uuid, '"
            + NutanixConstants.TYPE.NUTANIX_VM + "' AS type, CAST('' AS VARCHAR) AS subType, '' AS specificInfo FROM nutanix_VirtualMachines AS nutanix join Savepoints sp  on nutanix.id = sp.nutanixVmSavepointId ";
    private static final String REPLICA_WHERE = " where lower(nutanix.name) like :searchText";
    private static final String GROUP_BY = " group by nutanix.id, nutanix.name )";

    @Override
    public String buildQueryForProtected(final String searchText) {
        return buildQueryFor(true, searchText);
    }

    @Override
    public String buildQueryForUnProtected(final String searchText) {
        return buildQueryFor(false, searchText);
    }

    private String buildQueryFor(boolean isProtected, String searchText) {
        String category = isProtected ? protectedCategory : unProtectedCategory;
        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true, category, "nutanix_VirtualMachines", NutanixConstants.TYPE.NUTANIX_VM.toString(),
                        ApiConstants.HvType.NUTANIX.ordinal(), isProtected, searchText),
                buildQueryFromTemplate(false, category, "nutanix_Clusters",
                        NutanixConstants.TYPE.NUTANIX_CLUSTER.toString(), ApiConstants.HvType.NUTANIX.ordinal(), isProtected, searchText));

        // UNION ALL keeps rows from both subqueries without removing duplicates.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(final String searchText) {
        // A null or empty searchText leaves out the WHERE clause, so every VM with a savepoint is
        // returned.
        return REPLICA_TEMPLATE + (!StringUtils.isEmpty(searchText) ? REPLICA_WHERE : "") + GROUP_BY;
    }
}
