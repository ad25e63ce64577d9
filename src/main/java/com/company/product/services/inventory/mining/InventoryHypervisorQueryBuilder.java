/*
 * Lets each hypervisor contribute a native SQL subquery to the discovery-item search.
 * buildQueryTemplate projects a table into the shared columns id, name, MASTERTENANTVID, TYPE and
 * itemTypeDisplay, so the subqueries can be joined with UNION ALL. The display label is a
 * localized string embedded as a literal.
 */
package com.company.product.services.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;

import org.apache.commons.lang3.StringUtils;

public interface InventoryHypervisorQueryBuilder {
    String MASTERTENANTVID = "MASTERTENANTVID";

    String buildQuery(final String searchText);

    /**
     * When masterVidColumn is empty the column becomes an empty string literal. The WHERE clause
     * is appended only for non-empty search text and leaves :searchText as a named parameter for
     * the caller to bind.
     */
    default String buildQueryTemplate(final String tableName, final CommonConstants.HvType hvType, final String masterVidColumn, final String searchText) {
        return "(SELECT * FROM "
                + "(SELECT "
                + " o.id AS id, o.name AS name, "
                + (StringUtils.isNotEmpty(masterVidColumn) ? "o." + masterVidColumn : "''") + " AS " + MASTERTENANTVID + ", "
                + "'" + hvType + "' AS TYPE, "
                + buildItemTypeDisplayFrom(hvType) + " AS itemTypeDisplay "
                + " FROM " + tableName + " AS o) AS rs "
                + (StringUtils.isNotEmpty(searchText) ? buildWhereClause(searchText) : "")
                + ")";
    }

    default String buildItemTypeDisplayFrom(final CommonConstants.HvType hvType) {
        // Single quotes in the localized label are doubled so the label can sit inside a SQL
        // string literal.
        return " '" + getItemTypeDisplay(hvType, "").replace("'", "''") + "' ";
    }

    default String buildWhereClause(final String searchText) {
        // Neither lowercasing nor wildcards are applied to the value here or when the DAO binds
        // it, so matching depends on the search text as passed in.
        return " WHERE "
                + "lower(rs.name) LIKE :searchText "
                + "OR lower(rs.itemTypeDisplay) LIKE :searchText ";
    }

    /**
     * Example: a type named ABC with an empty subType gives the key name.abc.di.default.
     */
    default String getItemTypeDisplay(CommonConstants.HvType hvType, String subType) {
        String keyHvType = StringUtils.lowerCase(hvType.name());
        String keySubType = StringUtils.isEmpty(subType) ? "default" : StringUtils.lowerCase(subType);
        String key = "name." + keyHvType + ".di." + keySubType;
        return Lang.get(key);
    }
}
