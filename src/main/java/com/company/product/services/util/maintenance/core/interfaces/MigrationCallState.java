/*
 * Wraps one string-keyed map of arbitrary values; Lombok @Data generates the getter, equals,
 * hashCode and toString.
 */
package com.company.product.services.util.maintenance.core.interfaces;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class MigrationCallState {
    /**
     * The field is final, so Lombok adds no setter and callers change state by editing this map;
     * the initial capacity of 2 only sizes the first table.
     */
    private final Map<String, Object> stateEntries = new HashMap<>(2);
}
