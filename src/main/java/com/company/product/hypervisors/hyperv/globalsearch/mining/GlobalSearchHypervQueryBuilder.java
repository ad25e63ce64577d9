/*
 * Produces the SQL text that Hyper-V contributes to global search. For protected or unprotected
 * objects it joins VM, cluster and host sub-queries with UNION ALL, all under one category label.
 * For replicas it appends an optional name filter and a closing group-by to a fixed template over
 * VMs that have savepoints. The replica template emits eight columns (id, name, category, hvType,
 * uuid, type, subType, specificInfo) in a fixed order and is wrapped in parentheses.
 */
package com.company.product.hypervisors.hyperv.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Builds queries for HyperV for search
 */
@Service
public class GlobalSearchHypervQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    /**
     * Opens a parenthesis that only GROUP_BY closes, so GROUP_BY must always follow this text.
     * hvType is the HYPERV enum ordinal cast to text, and uuid, subType and specificInfo are empty
     * placeholders.
     */
    private static final String REPLICA_TEMPLATE = "( " +
        "SELECT hyperv.id AS id," +
        " CAST(hyperv.name AS VARCHAR) AS name," +
        " '" + GlobalSearchConstants.CATEGORY.REPLICA + "' AS category," +
        " CAST(" + ApiConstants.HvType.HYPERV.ordinal() + " AS VARCHAR) AS hvType," +
        " '' AS uuid," +
        " '" + ApiConstants.HYPERV_TYPE.HYPERV_VM + "' AS type," +
        " CAST('' AS VARCHAR) AS subType," +
        " '' AS specificInfo FROM hyperv_VirtualMachines AS hyperv join Savepoints sp  on hyperv.id = sp.hypervVmSavepointId ";
    /**
     * Uses the named parameter :searchText, which the caller must bind whenever this clause is
     * included. Only the column is lowercased.
     */
    private static final String REPLICA_WHERE = " where lower(hyperv.name) like :searchText";
    /**
     * Collapses the one-row-per-savepoint output of the join into one row per VM, and closes the
     * template's parenthesis.
     */
    private static final String GROUP_BY = " group by hyperv.id, hyperv.name )";

    /**
     * Build query for protected objects for HyperV
     *
     * @param searchText string for matching object names
     * @return HQL quire for HyperV
     */
    @Override
    public String buildQueryForProtected(String searchText) {
        return buildQueryFor(true, searchText);
    }

    /**
     * Build query for not protected objects for HyperV
     *
     * @param searchText string for matching object names
     * @return HQL quire for HyperV
     */
    @Override
    public String buildQueryForUnProtected(String searchText) {
        return buildQueryFor(false, searchText);
    }

    /**
     * Build query for either protected or not protected object both for HyperV
     */
    private String buildQueryFor(boolean isProtected, String searchText) {
        // The protected and unprotected builds differ only in this category label and the
        // isProtected flag passed to each template call.
        String category = isProtected ? protectedCategory : unProtectedCategory;

        // Three sub-queries, for VMs, clusters and hosts in that order. Only the VM one is built
        // with the leading flag set to true.
        List<String> queries = CollectionUtils.arl(
            buildQueryFromTemplate(true, category,
                "hyperv_VirtualMachines",
                ApiConstants.HYPERV_TYPE.HYPERV_VM.toString(),
                ApiConstants.HvType.HYPERV.ordinal(),
                isProtected,
                searchText
            ),
            buildQueryFromTemplate(false, category,
                "hyperv_Clusters",
                ApiConstants.HYPERV_TYPE.HYPERV_CLUSTER.toString(),
                ApiConstants.HvType.HYPERV.ordinal(),
                isProtected,
                searchText
            ),
            buildQueryFromTemplate(false, category,
                "hyperv_Hosts",
                ApiConstants.HYPERV_TYPE.HYPERV_HOST.toString(),
                ApiConstants.HvType.HYPERV.ordinal(),
                isProtected,
                searchText
            )
        );
        // UNION ALL keeps duplicate rows across the three sources instead of removing them.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public  String buildReplicaQuery(final String searchText) {
        // A null or empty searchText drops the WHERE clause, so every VM that has a savepoint is
        // returned.
        return REPLICA_TEMPLATE
            + (!StringUtils.isEmpty(searchText) ?
                REPLICA_WHERE :
                "")
            + GROUP_BY;
    }



}
