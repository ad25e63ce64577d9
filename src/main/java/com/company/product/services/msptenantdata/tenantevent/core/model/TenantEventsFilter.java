package com.company.product.services.msptenantdata.tenantevent.core.model;

import java.util.Map;
import java.util.Set;

/**
 * The columns the MSP console's event list can be sorted on (client name in lower case to
 * column of the event query), so no client text reaches an ORDER BY.
 */
public final class TenantEventsFilter {

    private static final Map<String, String> SORTABLE = Map.of(
            "added", "added",
            "updated", "updated",
            "severity", "severity",
            "type", "type",
            "source", "source",
            "title", "title",
            "tenantname", "tenantNameLower");

    /**
     * Columns with few distinct values: the list is ordered by time first, then by them.
     */
    private static final Set<String> TWO_LEVEL = Set.of("severity", "type", "source", "tenantNameLower");

    private TenantEventsFilter() {
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE;
    }

    public static boolean isTwoLevelSort(String column) {
        return TWO_LEVEL.contains(column);
    }
}
