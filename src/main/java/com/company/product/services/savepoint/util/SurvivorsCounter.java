package com.company.product.services.savepoint.util;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Collects the recovery points (by creation time) that retention keeps, and for each retention
 * reason which ones it kept. A recovery point kept for several reasons counts once in unique().
 */
public class SurvivorsCounter {

    private final Map<RetentionPolicy, Set<DateTime>> byPolicy = new EnumMap<>(RetentionPolicy.class);

    public SurvivorsCounter add(RetentionPolicy policy, DateTime savepointCreated) {
        if (savepointCreated != null) {
            byPolicy.computeIfAbsent(policy, p -> new LinkedHashSet<>()).add(savepointCreated);
        }
        return this;
    }

    public SurvivorsCounter addAll(RetentionPolicy policy, Collection<DateTime> savepointsCreated) {
        if (savepointsCreated != null) {
            for (DateTime created : savepointsCreated) {
                add(policy, created);
            }
        }
        return this;
    }

    /**
     * Every kept recovery point once.
     */
    public Set<DateTime> unique() {
        Set<DateTime> all = new LinkedHashSet<>();
        for (Set<DateTime> set : byPolicy.values()) {
            all.addAll(set);
        }
        return all;
    }

    public Map<RetentionPolicy, Set<DateTime>> getUsedRetentionPolicies() {
        return Collections.unmodifiableMap(byPolicy);
    }

    public int size() {
        return unique().size();
    }
}
