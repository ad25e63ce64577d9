/*
 * Keeps short-lived objects in memory per tenant, keyed first by a source name and then by a uuid,
 * each with a TTL of one to ten minutes. Callers store, read, prolong or reclaim entries. A
 * once-a-minute task, registered when the master tenant is enabled, sweeps every tenant and drops
 * expired entries. Every read and write of the maps happens while holding the lock on the storage
 * field, and callbacks tied to an entry run under the account that stored it. Disabling or
 * removing a tenant clears all its data and fires each removal callback.
 */
package com.company.product.services.util.ephemeral;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.ephemeral.model.EphemeralObject;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.Closure;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EphemeralDataServiceImpl implements EphemeralDataService, TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private RunAsService runAsService;

    /**
     * Per-tenant map from source to uuid-keyed entries. The outer map is created lazily for each
     * tenant and again after storage.remove(); the inner HashMaps are not concurrent and depend on
     * the storage lock.
     */
    private final TenantLocal<Map<String, Map<String, EphemeralObject>>> storage = new TenantLocal<Map<String, Map<String, EphemeralObject>>>() {
        @Override
        protected Map<String, Map<String, EphemeralObject>> initialValue() {
            return new ConcurrentHashMap<>(25);
        }
    };

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant schedules the sweep, because killExpired itself walks every
        // tenant's storage.
        if (request.isMasterTenant()) {
            String name = Lang.get("service.ephemeral.task.name");
            taskExecutorService.queueUnique(
                    name,
                    BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent(),
                    (TaskClosure) factory -> {
                        killExpired();
                    }
            );
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // loop through all tenant's objects and remove information from the map
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Running as the request's tenant makes storage.get() resolve to that tenant's
                // map, and a null source clears every source in it.
                removeAllTenantData(null);
                return null;
            }
        }.runAs(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        // Removal reuses the disable path; its checked exception is rethrown unchecked because
        // this method declares none.
        try {
            tenantDisable(request);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects entries under the lock but calls their onAfterRemove only after releasing it, each
     * through runAsNoException under the account that stored the entry. A non-null source drops
     * just that source, while null drops the whole tenant map via storage.remove(). Unlike the
     * timed sweep, callbacks here run at once rather than as queued tasks, and shouldProlong is
     * never asked.
     */
    private void removeAllTenantData(@N String source) {
        List<EphemeralObject> removedList;
        synchronized (storage) {
            removedList = new ArrayList<>();
            if (source != null) {
                Map<String, EphemeralObject> targetMap = storage.get().get(source);
                if (targetMap != null) {
                    removedList.addAll(targetMap.values());
                    storage.get().remove(source);
                }
            } else {
                for (Map<String, EphemeralObject> map : storage.get().values()) {
                    removedList.addAll(map.values());
                }
                storage.remove();
            }
        }
        // delegate the after-remove code
        for (EphemeralObject eo : removedList) {
            if (eo.getCallback() != null) {
                runAsService.runAsNoException(() -> eo.getCallback().onAfterRemove(eo.getObject()), eo.getAccountInfo());
            }
        }
    }

    @Override
    public <T> T store(String source, String uuid, T object) {
        return doStore(source, uuid, object, 1, null);
    }

    @Override
    public <T> T store(String source, String uuid, T object, Closure<T> afterRemoveClosure) {
        return doStore(source, uuid, object, 1, wrapClosure(afterRemoveClosure));
    }

    @Override
    public <T> T store(String source, String uuid, T object, int ttl, @N Closure afterRemoveClosure) {
        return doStore(source, uuid, object, ttl, wrapClosure(afterRemoveClosure));
    }

    @Override
    public <T> T store(String source, String uuid, T object, int ttl, @N EphemeralCallback callback) {
        return doStore(source, uuid, object, ttl, callback);
    }

    private <T> T doStore(String source, String uuid, T object, int ttl, @N EphemeralCallback callback) {
        // Clamps the TTL into 1..10: 15 becomes 10, 0 or -3 becomes 1, and 5 stays 5.
        ttl = ttl > 10 ? 10 : ttl <= 0 ? 1 : ttl; // fix TTL to fit our parameters (1-10 minutes)
        synchronized (storage) {
            Map<String, EphemeralObject> targetMap = storage.get().computeIfAbsent(source, k -> new HashMap<>(5));
            // Storing under an existing uuid reuses the entry and overwrites its object, account,
            // callback and expiry; the previous callback is not called.
            EphemeralObject eo = targetMap.computeIfAbsent(uuid, k -> new EphemeralObject());
            // The account is captured from the caller at store time, so later callbacks and
            // getAllForUser filtering use the storer's identity.
            eo
                    .setExpires(DatetimeUtils.getCurrentDatetime().plusMinutes(ttl))
                    .setTtl(ttl)
                    .setObject(object)
                    .setAccountInfo(BasicAccountInfo.create())
                    .setCallback(callback)
            ;
        }
        return object;
    }

    @Override
    public boolean prolong(String source, String uuid) {
        // True only when the entry exists; its expiry is pushed forward as a side effect of
        // getAndProlong.
        return Objects.nonNull(getAndProlong(source, uuid));
    }

    @Override
    public <T> T getAndProlong(String source, String uuid) {
        synchronized (storage) {
            Map<String, EphemeralObject> targetMap = storage.get().get(source);
            if (targetMap == null) return null;

            EphemeralObject eo = targetMap.get(uuid);

            if (eo == null) return null;

            // Resets expiry to now plus the entry's own TTL: with TTL 3 the entry now lives three
            // minutes from this call, whatever time it had left before.
            eo.setExpires(DatetimeUtils.getCurrentDatetime().plusMinutes(eo.getTtl()));
            return (T) eo.getObject();
        }
    }

    @Override
    public <T> T get(String source, String uuid) {
        // Plain reads do not touch expiry, so an entry read only through get still expires after
        // its TTL. A null uuid returns null without taking the lock.
        if (uuid != null) {
            synchronized (storage) {
                Map<String, EphemeralObject> targetMap = storage.get().get(source);
                if (targetMap == null) return null;

                EphemeralObject eo = targetMap.get(uuid);
                return eo != null ? (T) eo.getObject() : null;
            }
        }
        return null;
    }

    @Override
    public <T> List<T> getAll(String source) {
        return getAllInternal(source, null);
    }

    @Override
    public <T> List<T> getAllForUser(String source, Long userId) {
        return getAllInternal(source, userId);
    }

    /**
     * A null userId returns every object of the source; otherwise only objects whose storing
     * account has that user id are returned. Non-empty results come in a new ArrayList, and a
     * missing source gives an empty immutable list.
     */
    private <T> List<T> getAllInternal(String source, @N Long userId) {
        synchronized (storage) {
            Map<String, EphemeralObject> targetMap = storage.get().get(source);
            if (targetMap == null) return Collections.emptyList();
            Collection<EphemeralObject> eoList = targetMap.values();
            List<T> items = new ArrayList<>(eoList.size());
            for (EphemeralObject eo : eoList) {
                if (userId != null && !userId.equals(eo.getAccountInfo().getUserId())) continue; // filter by user
                items.add((T) eo.getObject());
            }
            return items;
        }
    }

    @Override
    public <T> T reclaim(String source, String uuid) {
        if (uuid != null) {
            synchronized (storage) {
                Map<String, EphemeralObject> targetMap = storage.get().get(source);
                if (targetMap == null) return null;
                // Removes and returns the object without firing its callback, so no onAfterRemove
                // runs for a reclaimed entry.
                EphemeralObject eo = targetMap.remove(uuid);
                return (T) (eo == null ? null : eo.getObject());
            }
        }
        return null;
    }

    @Override
    public void removeAll(String source) {
        removeAllTenantData(source);
    }

    /**
     * Remove all ephemeral data objects which are older than expiration time.
     */
    private void killExpired() {
        // A single "now" is taken before the sweep, so every tenant is judged against the same
        // instant.
        DateTime now = DatetimeUtils.getCurrentDatetime();

        // loop over all tenants to cleanup their objects
        synchronized (storage) {
            // The storage lock is held for the whole sweep, including the synchronous
            // shouldProlong calls, so stores and reads in any tenant wait until it ends.
            storage.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    Map<String, Map<String, EphemeralObject>> tenantStorage = storage.get();
                    // loop over all "sources"
                    for (Map<String, EphemeralObject> targetMap : tenantStorage.values()) {
                        // loop over all "ephemeral object"
                        Iterator<String> iterator = targetMap.keySet().iterator();
                        // Walking the key iterator lets iterator.remove() drop entries mid-loop;
                        // removing through targetMap instead would break iteration of the HashMap.
                        while (iterator.hasNext()) {
                            String uuid = iterator.next();
                            EphemeralObject eo = targetMap.get(uuid);
                            if (eo.getExpires().isBefore(now)) {
                                // ask EphemeralCallback if we should prolong this data object
                                if (eo.getCallback() != null) {
                                    // A one-element array lets the lambda hand back
                                    // shouldProlong's answer, since a lambda cannot assign a local
                                    // variable.
                                    boolean[] doNotRemove = {false};
                                    runAsService.runAs(
                                            () -> doNotRemove[0] = eo.getCallback().shouldProlong(eo.getObject()),
                                            eo.getAccountInfo()
                                    );
                                    // A prolonged entry keeps its old expiry, so its callback is
                                    // asked again on every following sweep until it answers false.
                                    if (doNotRemove[0]) continue;
                                }
                                // remove ephemeral object
                                iterator.remove();
                                alerter.l7info("service.ephemeral.object.killed", uuid);
                                if (eo.getCallback() != null) {
                                    // The removal callback is queued as a separate task under the
                                    // storing account rather than run inside the locked sweep.
                                    taskExecutorService.queue(
                                            Lang.get("service.ephemeral.task.after.remove.name"),
                                            eo.getAccountInfo(),
                                            factory -> eo.getCallback().onAfterRemove(eo.getObject())
                                    );
                                }
                            }
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Adapts a plain Closure to EphemeralCallback: expired entries are never prolonged, and the
     * closure receives the object after removal.
     */
    private EphemeralCallback wrapClosure(Closure afterRemoveClosure) {
        // no closure means no callback
        if (afterRemoveClosure == null) return null;
        return new EphemeralCallback() {
            @Override
            public boolean shouldProlong(Object object) {
                return false;
            }

            @Override
            public void onAfterRemove(Object object) {
                afterRemoveClosure.execute(object);
            }
        };
    }

}
