package com.company.product.services.globalsearch.mining;

import com.company.product.services.core.annotations.N;

import org.apache.commons.lang3.StringUtils;

/**
 * One hypervisor type's part in the global search: the SQL (a UNION ALL branch) that finds its
 * inventory items, protected (some job processes them) or not, and its replicas. Every branch gives
 * the columns id, name, category, hvType, uuid, type, subType, specificInfo; the search text is bound
 * as the parameter :searchText (lower case, with SQL wildcards).
 */
public interface GlobalSearchHypervisorQueryBuilder {

    String protectedCategory = com.company.product.services.globalsearch.GlobalSearchConstants.CATEGORY.PROTECTED_ITEM.toString();

    String unProtectedCategory = com.company.product.services.globalsearch.GlobalSearchConstants.CATEGORY.UNPROTECTED_ITEM.toString();

    String buildQueryForProtected(String searchText);

    String buildQueryForUnProtected(String searchText);

    String buildReplicaQuery(String searchText);

    /**
     * The branch for one inventory table.
     *
     * @param sourceItem  whether the items are sources of jobs (machines, mailboxes, shares); otherwise
     *                    they are containers (hosts, clusters, accounts) that jobs select
     * @param category    the category written into the rows
     * @param tableName   the inventory table
     * @param type        the type name of the items (their vids start with it)
     * @param hvTypeOrdinal the hypervisor type, written into the rows
     * @param isProtected the items some job uses, or those none uses
     * @param searchText  the search text; no name condition when empty
     */
    default String buildQueryFromTemplate(boolean sourceItem, String category, String tableName, String type, int hvTypeOrdinal,
            boolean isProtected, @N String searchText) {
        return buildQueryFromTemplate(sourceItem, category, tableName, type, hvTypeOrdinal, null, isProtected, null, searchText);
    }

    /**
     * The branch for one inventory table, with the SQL expression over the table (alias t) giving the
     * items' sub type ({@code subColumnName}, none when null) and a further SQL condition on the table (alias t)
     * ({@code additionalFilter}, none when null).
     */
    default String buildQueryFromTemplate(boolean sourceItem, String category, String tableName, String type, int hvTypeOrdinal,
            @N String subColumnName, boolean isProtected, @N String additionalFilter, @N String searchText) {
        String vid = "('" + type + "-' || CAST(t.id AS VARCHAR))";
        String usedByJobs = sourceItem
                ? "EXISTS (SELECT 1 FROM JobObjects jo WHERE jo.SourceVid = " + vid + ")"
                : "EXISTS (SELECT 1 FROM JobSourceInfos js WHERE js.SourceVid = " + vid + ")";
        StringBuilder query = new StringBuilder("( SELECT t.id AS id, CAST(t.name AS VARCHAR) AS name, '")
                .append(category).append("' AS category, CAST(").append(hvTypeOrdinal).append(" AS VARCHAR) AS hvType, ")
                .append("CAST('' AS VARCHAR) AS uuid, '").append(type).append("' AS type, ")
                .append(subColumnName == null ? "CAST('' AS VARCHAR)" : "CAST(" + subColumnName + " AS VARCHAR)")
                .append(" AS subType, '' AS specificInfo FROM ").append(tableName).append(" AS t WHERE ")
                .append(isProtected ? "" : "NOT ").append(usedByJobs);
        if (StringUtils.isNotEmpty(searchText)) {
            query.append(" AND lower(t.name) LIKE :searchText");
        }
        if (StringUtils.isNotBlank(additionalFilter)) {
            query.append(" AND (").append(additionalFilter).append(")");
        }
        return query.append(" )").toString();
    }
}
