package com.company.product.services.monitoring.alert.core.filter;

import java.util.Set;

/**
 * The alert template fields a list may be sorted by.
 */
public final class AlertTemplateFilter {

    private static final Set<String> SORTABLE = Set.of("name", "type", "severity", "enabled", "added", "updated");

    private AlertTemplateFilter() {
    }

    public static boolean isSortable(String field) {
        return field != null && SORTABLE.contains(field);
    }
}
