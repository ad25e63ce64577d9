/*
 * Holds one value per tenant identifier in a synchronized map, like a ThreadLocal keyed by tenant
 * instead of thread. The no-argument methods resolve the key from the current tenant via
 * MultitenancyInfoService; the overloads take an explicit identifier. Every access locks the map
 * itself, so compound steps such as check-then-insert and iteration are atomic with respect to
 * other callers.
 */
package com.company.product.services.multitenancy.util;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TenantLocal<T> {

    private final Map<String, T> map = Collections.synchronizedMap(new HashMap<>(20));

    /**
     * Subclasses may override this to supply a per-tenant default; the base returns null.
     */
    protected T initialValue() {
        return null;
    }

    /**
     * A snapshot: later changes to either map do not affect the other, though the values
     * themselves are shared.
     */
    public HashMap<String, T> getCopy() {
        synchronized (map) {
            return new HashMap<>(map);
        }
    }

    public void set(T info) {
        String tid = MultitenancyInfoService.getTenantIdentifier();
        set(tid, info);
    }

    public void set(String tid, T info) {
        synchronized (map) {
            map.put(tid, info);
        }
    }

    public T get() {
        String tid = MultitenancyInfoService.getTenantIdentifier();
        return get(tid);
    }

    /**
     * A miss stores initialValue() under the key, so after any get, exists(tid) is true even when
     * the stored value is null.
     */
    public T get(String tid) {
        synchronized (map) {
            if (map.containsKey(tid)) {
                return map.get(tid);
            } else {
                map.put(tid, initialValue());
                return map.get(tid);
            }
        }
    }

    public T getMaster() {
        // "0" is the key used for the master tenant.
        return get("0");
    }

    public boolean exists(String tid) {
        synchronized (map) {
            return map.containsKey(tid);
        }
    }

    public boolean exists() {
        synchronized (map) {
            return map.containsKey(MultitenancyInfoService.getTenantIdentifier());
        }
    }

    public T remove() {
        String tid = MultitenancyInfoService.getTenantIdentifier();
        return remove(tid);
    }

    public T remove(String tid) {
        synchronized (map) {
            return map.remove(tid);
        }
    }

    public void removeAll() {
        synchronized (map) {
            map.clear();
        }
    }

    public void removeAllExcept(Set<String> tidSet) {
        synchronized (map) {
            // Keeps only tenants listed in tidSet; an empty set clears everything.
            map.keySet().removeIf(tid -> !tidSet.contains(tid));
        }
    }

    /**
     * The lock is held for the whole loop, so other threads block until every closure finishes;
     * adding or removing keys from inside the closure would break the key-set iteration with
     * ConcurrentModificationException.
     */
    public void eachTenant(final RunAsClosure closure) throws Exception {
        synchronized (map) {
            for (String tid : map.keySet()) {
                closure.runAs(tid);
            }
        }
    }

    /**
     * Same iteration and locking as eachTenant, using runAsNoException for each identifier.
     */
    public void eachTenantNoException(final RunAsClosure closure) {
        synchronized (map) {
            for (String tid : map.keySet()) {
                closure.runAsNoException(tid);
            }
        }
    }
}
