/*
 * Builds the global-search SQL for Oracle RMAN databases by filling the shared query template with
 * this type's table name, inventory type and hypervisor ordinal. Protected and unprotected
 * searches differ only in the category and the protected flag, and no replica query is offered.
 */
package com.company.product.hypervisors.oraclerman.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalSearchOracleRmanQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    @Override
    public String buildQueryForProtected(String textCriterion) {
        return buildQueryFor(true, textCriterion);
    }

    @Override
    public String buildQueryForUnProtected(String textCriterion) {
        return buildQueryFor(false, textCriterion);
    }

    /**
     * Picks the category field from the flag and passes the same flag on to the template, so
     * category and flag always agree. The joined text is what both public search methods return.
     */
    private String buildQueryFor(boolean protectedQuery, String textCriterion) {
        String category = protectedQuery ? protectedCategory : unProtectedCategory;
        final List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(true,
                        category, "oraclerman_Databases", OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE.toString(),
                        ApiConstants.HvType.ORACLERMAN.ordinal(), protectedQuery, textCriterion)
        );
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(String textCriterion) {
        // no replicaCategory support for oraclerman
        return null;
    }
}
