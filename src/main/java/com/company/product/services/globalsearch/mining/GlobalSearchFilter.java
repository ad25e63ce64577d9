package com.company.product.services.globalsearch.mining;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Columns the global search results may be sorted by. The keys are the names the console sends
 * (lower case); the values are the columns every category query returns. Only these columns ever
 * reach an ORDER BY.
 */
public enum GlobalSearchFilter {
    NAME("name", "name"),
    CATEGORY("category", "category"),
    HV_TYPE("hvtype", "hvType"),
    TYPE("type", "type"),
    SUB_TYPE("subtype", "subType");

    private static final Map<String, String> SORTABLE_MAP;

    static {
        Map<String, String> map = new HashMap<>();
        for (GlobalSearchFilter filter : values()) {
            map.put(filter.key, filter.column);
        }
        SORTABLE_MAP = Collections.unmodifiableMap(map);
    }

    private final String key;
    private final String column;

    GlobalSearchFilter(String key, String column) {
        this.key = key;
        this.column = column;
    }

    public String getKey() {
        return key;
    }

    public String getColumn() {
        return column;
    }

    /**
     * Lower-case console name to query column.
     */
    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }
}
