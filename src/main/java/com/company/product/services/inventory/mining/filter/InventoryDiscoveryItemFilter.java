package com.company.product.services.inventory.mining.filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Columns the discovery item list may be sorted by. The keys are the names the console sends (lower
 * case); the values are the columns of the discovery item list query (id, name, MASTERTENANTVID,
 * TYPE, itemTypeDisplay). Only these columns ever reach an ORDER BY.
 */
public enum InventoryDiscoveryItemFilter {
    NAME("name", "name"),
    TYPE("type", "TYPE"),
    ITEM_TYPE("itemtypedisplay", "itemTypeDisplay"),
    MASTER_VID("mastervid", "MASTERTENANTVID");

    private static final Map<String, String> SORTABLE_MAP;

    static {
        Map<String, String> map = new HashMap<>();
        for (InventoryDiscoveryItemFilter filter : values()) {
            map.put(filter.key, filter.column);
        }
        SORTABLE_MAP = Collections.unmodifiableMap(map);
    }

    private final String key;
    private final String column;

    InventoryDiscoveryItemFilter(String key, String column) {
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
