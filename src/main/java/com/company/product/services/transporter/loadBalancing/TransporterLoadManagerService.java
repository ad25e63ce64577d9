/*
 * Hands out load units on transporter hosts to jobs, site recovery actions and other callers,
 * keeping for each tenant a queue of load requests plus the units each host currently carries. A
 * caller first registers requests, then calls an assign method that checks capacity under the
 * shared LOCK. That method either allocates at once or parks the request as waiting or
 * waiting-others, and if the request is not finished it blocks on it outside the lock. Load is
 * given back through removeLoad and the unregister methods, and parked requests are looked at
 * again by processWaiting and processWaitingOthers, which the unregister methods and the watchdog
 * run after freeing load or removing requests. All tenant state sits in one GlobalLoadHolder per
 * tenant, reached through a TenantLocal and read and changed while holding LOCK. For the master
 * tenant, three periodic tasks expire stale requests, log a dump of every tenant's queue and raise
 * busy-transporter alarms for jobs left waiting.
 */
package com.company.product.services.transporter.loadBalancing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteClosure3;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;
import com.company.product.services.transporter.loadBalancing.call.AssignLoadResponse;
import com.company.product.services.transporter.loadBalancing.call.TransporterLoadStatisticResponse;
import com.company.product.services.transporter.loadBalancing.dto.JobLoad;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.loadBalancing.dto.LoadRequest;
import com.company.product.services.transporter.loadBalancing.dto.TransporterLoad;
import com.company.product.services.transporter.loadBalancing.events.TransporterIsBusyAlarm;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This is the core service that implements transporter multi-tenancy logic.
 * <p>
 * Load request flow:
 * <p>
 * NC - not created (Note: NC isn't used as an actual state - it is added
 * for clarity).
 * C - created
 * S - satisfied
 * W - waiting
 * WO - waiting others
 * CL - closed
 * <p>
 * Possible transitions:
 * <br>NC -> C: The request is registered
 * <br>C -> S: The request is immediately satisfied
 * <br>C -> W: The request is waiting for transporters.
 * <br>C -> WO: The request is not satisfied and there are pending calls waiting
 * for their transporters. Transporter allocation will be processed in the order from
 * oldest to newest request.
 * <br>W -> S: The request is unblocked and is allocated the wanted transporters.
 * <br>W -> CL: The caller is not waiting anymore or the request has been analysed and it has been
 * stopped, cancelled or timed out.
 * <br>WO -> W: Watchdog has found this request among WO requests and has tried
 * allocating transporters to it but ran out of them.
 * <br>WO -> S: Watchdog has found this request among WO requests and has allocated
 * the wanted transporters.
 * <br>WO -> CL: The caller is not waiting anymore or the request has been analysed and it has been
 * stopped, cancelled or timed out.
 */
@Service
public class TransporterLoadManagerService implements TenantLifecycleAware {
    /**
     * Looks up TransporterHost and Job entities by id for capacity limits, log lines and alarms,
     * and counts JobObjects inside a read in getJobObjectCount.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Used only in tenantEnable to schedule the watchdog, statistics dump and job reporter tasks.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    @Qualifier("AlerterTransporterLoad")
    private Alerter alerter;

    /**
     * Read only in expireRequests, for the number of hours a request may stay in the created state
     * before it is closed with GLOBAL_TIMEOUT (default 5).
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Consulted in sortLoadRequests on every sort; without the job priority licence property the
     * request queue keeps insertion order.
     */
    @Autowired
    private LicensingService licensingService;

    /**
     * One monitor for all tenants: every access to a GlobalLoadHolder happens inside synchronized
     * (LOCK). Blocking on a request in waitOnRequest happens after the lock is released, so the
     * threads that free load and wake waiters can still take it. Java monitors are reentrant, so
     * the public process methods may also be called by code that already holds it.
     */
    private final Object LOCK = new Object();

    /**
     * get() returns the current tenant's holder and initialValue builds an empty one on first use;
     * the periodic tasks use getCopy to walk every tenant's holder, keyed by tenant id.
     */
    private final TenantLocal<GlobalLoadHolder> loads = new TenantLocal<GlobalLoadHolder>() {
        @Override
        protected GlobalLoadHolder initialValue() {
            return new GlobalLoadHolder();
        }
    };

    /**
     * Per-tenant allocation state. The counts in jobLoadMap and transporterLoadMap are kept in
     * step by assignLoad (adds) and removeLoad (subtracts), and the request list is the order in
     * which capacity is handed out.
     */
    private static class GlobalLoadHolder {
        /**
         * Job id to JobLoad counting that job's satisfied requests; assignLoad creates and
         * increments the entry, removeLoad decrements it and drops it when the count would reach
         * zero, and unregisterJobRun drops it outright.
         */
        private final Map<Long, JobLoad> jobLoadMap = new HashMap<>(100);
        /**
         * Same counting for site recovery action ids, but only assignLoad increments it; entries
         * leave the map only through unregisterSiteRecoveryActionRun, since removeLoad handles job
         * ids alone.
         */
        private final Map<Long, JobLoad> actionLoadMap = new HashMap<>(100);
        /**
         * Processing queue: tryCreateLoad and processWaitingOthers depend on its order, which is
         * by job priority then id when licensed and by registration otherwise. Satisfied requests
         * stay here until they are unregistered, cancelled, expired or removed by removeLoad for
         * non-job requests.
         */
        private final List<LoadRequest> requests = new ArrayList<>(1000);
        /**
         * Transporter id to the units it currently carries; assignLoad creates entries on demand
         * and removeLoad deletes an entry once its total load drops to zero, so absent means idle.
         */
        private final Map<Long, TransporterLoad> transporterLoadMap = new HashMap<>(20);

        /*
        Holds expired flows so callers can be notified when they ask.
         */
        private final Map<Long, Boolean> expiredRequestIds = new LinkedHashMap<Long, Boolean>() {
            // Keeps only ids recorded by expireRequests for GLOBAL_TIMEOUT, in insertion order;
            // adding the 1001st id evicts the oldest, so a caller asking about that evicted id
            // later gets NOT_FOUND instead of EXPIRED.
            @Override
            protected boolean removeEldestEntry(final Map.Entry<Long, Boolean> eldest) {
                return size() > 1000;
            }
        };
    }

    /**
     * Result of canAssignLoad. Lombok generates the accessors and the three-argument constructor;
     * the one-argument constructor is used only when the check itself threw, leaving limited false
     * and busyTransporters null.
     */
    @Data
    @AllArgsConstructor
    private static class CanAssignLoadResponse {
        private boolean success;
        private boolean limited;
        /**
         * Ids of the requested transporters that failed the capacity check, stored on the request
         * by setWaiting so the job reporter can raise an alarm per transporter.
         */
        private Long[] busyTransporters;

        private CanAssignLoadResponse(boolean success) {
            this.success = success;
        }
    }


    /**
     * How tryCreateLoad ended when it could not return a usable request, or FOUND when it could.
     */
    private enum LOOKUP_OUTCOME {FOUND, EXPIRED, NOT_FOUND, ERROR}

    /**
     * Either a found request with FOUND, or a null request with the failure outcome; callers test
     * loadRequest for null before using it.
     */
    @AllArgsConstructor
    private static class TryCreateLoadResponse {
        private final LoadRequest loadRequest;
        private final LOOKUP_OUTCOME outcome;

        private static TryCreateLoadResponse found(LoadRequest loadRequest) {
            return new TryCreateLoadResponse(loadRequest, LOOKUP_OUTCOME.FOUND);
        }

        private static TryCreateLoadResponse failed(LOOKUP_OUTCOME outcome) {
            return new TryCreateLoadResponse(null, outcome);
        }

        /**
         * Used only when no request was returned: EXPIRED becomes REQUEST_EXPIRED, while NOT_FOUND
         * and ERROR both become ERROR.
         */
        private AssignLoadResponse.RESULT toAssignResult() {
            return outcome == LOOKUP_OUTCOME.EXPIRED
                    ? AssignLoadResponse.RESULT.REQUEST_EXPIRED
                    : AssignLoadResponse.RESULT.ERROR;
        }
    }

    /**
     * Scheduled only when the master tenant is enabled, running as the master system account; each
     * task walks every tenant through loads.getCopy, so one set of tasks serves all tenants.
     * Intervals are 10 seconds for the watchdog, 10 minutes for the dump and 1 minute for the
     * reporter.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            /*
            The watchdog will process timeouts of load requests.
             */
            String watchdogTaskName = Lang.get("services.transporter.watchdog.task.name");
            Schedule watchdogSchedule = Schedule.createPeriodical(UUID.randomUUID(), watchdogTaskName,
                    ScheduleConstants.EveryType.SECOND, 10, null).beSilent();
            taskExecutorService.queueUnique(watchdogTaskName, BasicAccountInfo.createMasterSystem(), watchdogSchedule,
                    (TaskClosure) factory -> runPeriodicWatchdog());

            /*
            Load statistics will be dumped periodically.
             */
            String dumpTaskName = Lang.get("services.transporter.dump.task.name");
            Schedule dumpSchedule = Schedule.createPeriodical(UUID.randomUUID(), dumpTaskName,
                    ScheduleConstants.EveryType.MINUTE, 10, null).beSilent();
            taskExecutorService.queueUnique(dumpTaskName, BasicAccountInfo.createMasterSystem(), dumpSchedule,
                    (TaskClosure) factory -> runPeriodicStatisticsDump());

            /*
            The periodic reporter will notify the user when jobs are waiting for transporter load for too long.
            */
            String reporterTaskName = Lang.get("services.transporter.reporter.task.name");
            Schedule reporterSchedule = Schedule.createPeriodical(UUID.randomUUID(), reporterTaskName,
                    ScheduleConstants.EveryType.MINUTE, 1, null).beSilent();
            taskExecutorService.queueUnique(reporterTaskName, BasicAccountInfo.createMasterSystem(), reporterSchedule,
                    (TaskClosure) factory -> runJobReporterTask());
        }
    }

    /**
     * Disabling and removing a tenant both discard its whole holder: queue, load maps and expired
     * ids.
     */
    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        removeAllTenantData(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        removeAllTenantData(request.getTid());
    }

    private void removeAllTenantData(String tid) {
        // Taken under LOCK so the removal cannot interleave with a periodic task that is iterating
        // that tenant's holder.
        synchronized (LOCK) {
            loads.remove(tid);
        }
    }

    /**
     * Registers multi-tenancy job load (one load request per request description)
     */
    public List<LoadResult> registerJobRun(Long jobId,
                                           boolean highPriorityLoad,
                                           @N Integer limitedTransporterLoad,
                                           List<RequestDescription> requestDescriptions,
                                           @N Integer jobPriority) {
        // Returns one LoadResult per description, in input order. Every request is added in a
        // single LOCK hold, so another thread's request cannot land between them. Registration
        // carries no timeout, stop listener or requested load; those arrive later when the
        // LoadResult is passed to assignJobLoad.
        List<LoadResult> results = new ArrayList<>(requestDescriptions.size());
        synchronized (LOCK) {
            alerter.l7info("services.transporter.job.registering", jobId, StringUtils.join(requestDescriptions, ","), jobPriority);
            for (RequestDescription requestDescription : requestDescriptions) {
                LoadResult loadResult = registerLoadRequest(jobId, null, limitedTransporterLoad, null, null, requestDescription, highPriorityLoad, jobPriority);
                results.add(loadResult);
            }
        }
        return results;
    }

    /**
     * Registers multi-tenancy site recovery action load (one load request per request description)
     */
    public List<LoadResult> registerSiteRecoveryActionRun(Long jobId,
                                                          Long actionId,
                                                          Integer limitedTransporterLoad,
                                                          boolean highPriorityLoad,
                                                          List<RequestDescription> requestDescriptions,
                                                          @N Integer jobPriority) {
        // Same as registerJobRun but each request also carries the action id, so assignLoad counts
        // it in actionLoadMap instead of jobLoadMap.
        List<LoadResult> results = new ArrayList<>(requestDescriptions.size());
        synchronized (LOCK) {
            alerter.l7info("services.transporter.site.recovery.action.registering", jobId, actionId, StringUtils.join(requestDescriptions, ","), jobPriority);
            for (RequestDescription requestDescription : requestDescriptions) {
                LoadResult loadResult = registerLoadRequest(jobId, actionId, limitedTransporterLoad, null, null, requestDescription, highPriorityLoad, jobPriority);
                results.add(loadResult);
            }
        }
        return results;
    }

    /**
     * Registers a transporter load request
     */
    private LoadResult registerLoadRequest(@N Long jobId,
                                           @N Long actionId,
                                           @N Integer limitedTransporterLoad,
                                           @N Integer waitingTimeoutSeconds,
                                           @N StopListener stopListener,
                                           RequestDescription requestDescription,
                                           boolean highPriorityLoad,
                                           @N Integer jobPriority) {
        // Holds no lock itself; all three callers hold LOCK, which the list append and the sort
        // need. The returned id is the handle later used by tryCreateLoad, cancelTask and
        // removeLoad.
        LoadRequest loadRequest = new LoadRequest(jobId, actionId, requestDescription, waitingTimeoutSeconds, stopListener, limitedTransporterLoad, highPriorityLoad, jobPriority);
        loads.get().requests.add(loadRequest);
        // Sorting after each append keeps the queue ordered when priorities are licensed;
        // otherwise the new request simply stays at the end.
        sortLoadRequests();
        return new LoadResult(loadRequest.getId(), requestDescription);
    }

    /**
     * Removes all transporter load requests of a job
     */
    public void unregisterJobRun(Long jobId) {
        // Releases everything the job holds and then lets others use the freed capacity. Satisfied
        // requests give back their units through removeLoad, unsatisfied ones are closed with
        // CANCEL so a blocked caller returns, and either way the request leaves the queue.
        synchronized (LOCK) {
            alerter.l7info("services.transporter.job.unregistering", jobId);
            List<LoadRequest> requests = loads.get().requests;
            Iterator<LoadRequest> iterator = requests.listIterator();
            while (iterator.hasNext()) {
                LoadRequest request = iterator.next();
                if (jobId.equals(request.getJobIdentifier())) {
                    if (request.isSatisfied()) {
                        // Passing false keeps removeLoad from touching the list, so this loop's
                        // own iterator stays valid; removeLoad also closes the request with DONE,
                        // waking any waiter.
                        removeLoad(request.getId(), false);
                    } else {
                        request.closeAndWake(LoadRequest.CLOSE_REASON.CANCEL);
                    }
                    // Removal must go through this loop's iterator; removing from the list
                    // directly while iterating would throw ConcurrentModificationException.
                    removeRequest(iterator, request);
                }
            }

            // Clears what removeLoad may have left: the job's JobLoad entry and its id in every
            // transporter's job set, even when no request of the job was satisfied.
            loads.get().jobLoadMap.remove(jobId);
            for (TransporterLoad load : loads.get().transporterLoadMap.values()) {
                if (load.getJobIds() != null) {
                    load.getJobIds().remove(jobId);
                }
            }
        }
        // the freed load goes to the requests waiting for it
        processWaiting();
        // Runs after waiting requests have had their chance at the freed load; both methods take
        // LOCK themselves.
        processWaitingOthers();
    }

    /**
     * Removes all transporter load requests of a site recovery action
     */
    public void unregisterSiteRecoveryActionRun(Long actionId) {
        // Mirror of unregisterJobRun keyed by action id, clearing actionLoadMap and each
        // transporter's action id set instead of the job ones.
        synchronized (LOCK) {
            alerter.l7info("services.transporter.site.recovery.action.unregistering", actionId);
            List<LoadRequest> requests = loads.get().requests;
            Iterator<LoadRequest> iterator = requests.listIterator();
            while (iterator.hasNext()) {
                LoadRequest request = iterator.next();
                if (actionId.equals(request.getActionIdentifier())) {
                    if (request.isSatisfied()) {
                        removeLoad(request.getId(), false);
                    } else {
                        request.closeAndWake(LoadRequest.CLOSE_REASON.CANCEL);
                    }
                    removeRequest(iterator, request);
                }
            }

            loads.get().actionLoadMap.remove(actionId);
            for (TransporterLoad load : loads.get().transporterLoadMap.values()) {
                if (load.getActionIds() != null) {
                    load.getActionIds().remove(actionId);
                }
            }
        }
        processWaiting();
        processWaitingOthers();
    }

    /***
     * Assigns transporter load for a job run and blocks until timeout occurs or the load has been assigned
     */
    public AssignLoadResponse assignJobLoad(
            LoadResult loadResult,
            @N Integer waitingTimeoutSeconds,
            @N StopListener stopListener,
            Map<Long, LoadDetailsRequestHolder> requestedLoad,
            boolean highPriorityLoad,
            ExecuteClosure3 beforeWaitStartCallback) {

        // Expects a LoadResult from registerJobRun or registerSiteRecoveryActionRun. When no
        // request comes back, the response has no request id and only the mapped error result;
        // otherwise continueLoadAssignment may block until the request is satisfied or closed.
        TryCreateLoadResponse createResponse =
                tryCreateLoad(loadResult.getRequestId(), waitingTimeoutSeconds, stopListener, requestedLoad, highPriorityLoad);
        if (createResponse.loadRequest == null) {
            return new AssignLoadResponse(loadResult.getRequestDescription(), createResponse.toAssignResult());
        }
        return continueLoadAssignment(createResponse.loadRequest, beforeWaitStartCallback);
    }

    /**
     * Answers true only when the transporter's job set holds the job and the first request of that
     * job in queue order is satisfied. The labelled block lets the loop leave both the loop and
     * the enclosing if at once.
     */
    public boolean isAssignedLoad(long jobId, long transporterId) {
        synchronized (LOCK) {
            boolean assigned = false;
            TransporterLoad transporterLoad = loads.get().transporterLoadMap.get(transporterId);
            search:
            if (transporterLoad != null) {
                if (transporterLoad.getJobIds().contains(jobId)) {
                    LoadRequest loadRequestToCheck;
                    for (LoadRequest loadRequest : loads.get().requests) {
                        loadRequestToCheck = loadRequest;
                        if (loadRequestToCheck.getJobIdentifier() != null
                                && jobId == loadRequestToCheck.getJobIdentifier()) {
                            assigned = loadRequestToCheck.isSatisfied();
                            break search;
                        }
                    }
                }
            }
            return assigned;
        }
    }

    /**
     * Assigns transporter load directly for non-jobs and blocks until timeout occurs or the load has been assigned
     */
    public AssignLoadResponse assignNonJobLoad(
            RequestDescription requestDescription,
            @N Integer waitingTimeoutSeconds,
            @N StopListener stopListener,
            Map<Long, LoadDetailsRequestHolder> requestedLoad,
            boolean highPriorityLoad) {

        // Registration and the first allocation attempt share one LOCK hold, so no other thread
        // sees the request before initialize runs. With no job or action id, neither load map
        // records it and the per-job limit never applies.
        LoadRequest loadRequest;
        synchronized (LOCK) {
            alerter.l7info("services.transporter.registering", String.valueOf(requestDescription));
            LoadResult loadResult = registerLoadRequest(null, null, null, waitingTimeoutSeconds, stopListener, requestDescription, highPriorityLoad, null);
            TryCreateLoadResponse createResponse =
                    tryCreateLoad(loadResult.getRequestId(), waitingTimeoutSeconds, stopListener, requestedLoad, highPriorityLoad);
            if (createResponse.loadRequest == null) {
                return new AssignLoadResponse(requestDescription, createResponse.toAssignResult());
            }
            loadRequest = createResponse.loadRequest;
        }
        return continueLoadAssignment(loadRequest, null);
    }

    /**
     * Runs processWaitingOthers first, which may serve this request if it was parked behind others
     * that have since moved on. A request that is neither waiting nor waiting-others is already
     * satisfied or closed, so the result is returned at once with a copy of the allocated load.
     */
    private AssignLoadResponse continueLoadAssignment(LoadRequest loadRequest, ExecuteClosure3 beforeWaitStartCallback) {
        processWaitingOthers();

        if (!loadRequest.isWaiting() && !loadRequest.isWaitingOthers()) {
            alerter.l7info("services.transporter.processed", loadRequest.toString());
            return new AssignLoadResponse(
                    loadRequest.getId(),
                    loadRequest.getRequestDescription(),
                    convertLoadRequestResult(loadRequest),
                    new HashMap<>(loadRequest.getAllocatedLoad()));
        }
        // The callback runs only when the caller is about to block; its exceptions are logged and
        // swallowed so the wait still happens.
        executeCallback(beforeWaitStartCallback);
        return waitOnRequest(loadRequest);
    }

    /**
     * For each WO request that has no created request before it consider assigning load if possible
     */
    public void processWaitingOthers() {
        // Walks the queue from the front and serves waiting-others requests in order, so none of
        // them gets load ahead of an older request still in the created state.
        synchronized (LOCK) {
            alerter.l7info("services.transporter.processing.waiting_others");
            for (LoadRequest loadRequest : loads.get().requests) {
                // Stops at the first created request: requests behind it must keep waiting until
                // it has been through tryCreateLoad.
                if (loadRequest.isCreated()) {
                    alerter.l7info("services.transporter.request.skip.created", loadRequest.toString());
                    break;
                }

                if (loadRequest.isWaitingOthers()) {
                    alerter.l7info("services.transporter.found.waiting_others", loadRequest.toString());
                    // Only a request whose every transporter passes the check gets load; otherwise
                    // it becomes a plain waiting request carrying its busy list, to be picked up
                    // by processWaiting later.
                    CanAssignLoadResponse response = canAssignLoad(loadRequest);
                    if (!response.isSuccess()) {
                        loadRequest.setWaiting(response.getBusyTransporters(), response.isLimited()).advance(Collections.emptyMap());
                        alerter.l7warn("services.transporter.request.set.wait", loadRequest.toString());
                    } else {
                        // assignLoad marks the request satisfied itself; advance is called only
                        // when at least one transporter was allocated.
                        Map<Long, LoadDetailsHolder> allocatedLoad = assignLoad(loadRequest);
                        if (!allocatedLoad.isEmpty()) {
                            loadRequest.advance(allocatedLoad);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each waiting request consider assigning load if possible
     */
    public void processWaiting() {
        // Unlike processWaitingOthers it does not stop at created requests and looks at every
        // waiting request. Earlier requests still win, because units taken by one assignment are
        // already counted when the next request is checked.
        try {
            synchronized (LOCK) {
                GlobalLoadHolder loadHolder = loads.get();
                alerter.l7info("services.transporter.processing.waiting", loadHolder.requests.size());
                for (LoadRequest loadRequest : loadHolder.requests) {
                    if (loadRequest.isWaiting()) {
                        if (canAssignLoad(loadRequest).isSuccess()) {
                            Map<Long, LoadDetailsHolder> allocatedLoad = assignLoad(loadRequest);
                            if (!allocatedLoad.isEmpty()) {
                                loadRequest.advance(allocatedLoad);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Runs without LOCK. waitOn returns once another thread advances or closes the request, after
     * which convertLoadRequestResult expects it to be satisfied or closed and throws otherwise. An
     * interrupt gives an ERROR response.
     */
    private AssignLoadResponse waitOnRequest(LoadRequest loadRequest) {
        try {
            alerter.l7info("services.transporter.starting.wait", loadRequest.toString());
            loadRequest.waitOn();
            alerter.l7info("services.transporter.starting.wait.done", loadRequest.toString());
            return new AssignLoadResponse(
                    loadRequest.getId(),
                    loadRequest.getRequestDescription(),
                    convertLoadRequestResult(loadRequest),
                    new HashMap<>(loadRequest.getAllocatedLoad()));
        } catch (InterruptedException e) {
            alerter.error(e);
            return new AssignLoadResponse(loadRequest.getRequestDescription(), AssignLoadResponse.RESULT.ERROR);
        }
    }

    /**
     * Marks request as initialized and tries to allocate the wanted transporters
     */
    private TryCreateLoadResponse tryCreateLoad(Long requestId,
                                                @N Integer waitingTimeoutSeconds,
                                                @N StopListener stopListener,
                                                Map<Long, LoadDetailsRequestHolder> requestedLoad,
                                                boolean highPriorityLoad) {
        // Looks up the registered request, attaches the requested load and tries to allocate it.
        // While scanning the queue up to the request, it records whether any earlier request is
        // still created or waiting-others. Example: queue [A waiting-others, B]; creating B sees A
        // and parks B as waiting-others without checking capacity, keeping oldest-first order.
        try {
            LoadRequest loadRequest = null;
            synchronized (LOCK) {
                boolean hasIllegalRequestsBefore = false;

                alerter.l7info("services.transporter.trying.creating.load", requestId);

                List<LoadRequest> loadRequests = loads.get().requests;
                if (!loadRequests.isEmpty()) {
                    alerter.l7info("services.transporter.request.waiting.in.queue", loadRequests);
                }

                for (LoadRequest loadRequestToCheck : loadRequests) {
                    if (requestId == loadRequestToCheck.getId()) {
                        loadRequest = loadRequestToCheck;
                        break;
                    } else if (!hasIllegalRequestsBefore && (loadRequestToCheck.isCreated() || loadRequestToCheck.isWaitingOthers())) {
                        hasIllegalRequestsBefore = true;
                    }
                }

                // A missing request was removed by stop, timeout, cancel or unregister. The lookup
                // removes the id from expiredRequestIds, so a request expired with GLOBAL_TIMEOUT
                // is reported as EXPIRED once and as NOT_FOUND after that.
                if (loadRequest == null) {
                    // cannot find request, maybe it was removed by stop, timeout or cancel
                    alerter.l7warn("services.transporter.request.not.found", requestId);
                    return TryCreateLoadResponse.failed(
                            loads.get().expiredRequestIds.remove(requestId) == null
                                    ? LOOKUP_OUTCOME.NOT_FOUND
                                    : LOOKUP_OUTCOME.EXPIRED);
                }

                // Each transporter's requested load is converted with the request's job
                // identifier, which is null for site recovery action and non-job requests.
                Map<Long, LoadDetailsHolder> newRequestedLoad = new HashMap<>();
                for (Map.Entry<Long, LoadDetailsRequestHolder> entry : requestedLoad.entrySet()) {
                    newRequestedLoad.put(
                            entry.getKey(),
                            new LoadDetailsHolder(
                                    entry.getValue().convertToLoadDetailsMap(loadRequest.getJobIdentifier())));
                }

                loadRequest.initialize(waitingTimeoutSeconds, stopListener, newRequestedLoad, highPriorityLoad);

                // A request parked here gets no capacity check; processWaitingOthers checks it
                // when its turn comes.
                if (hasIllegalRequestsBefore) {
                    alerter.l7warn("services.transporter.request.hiprio.exist", loadRequest.toString());
                    return TryCreateLoadResponse.found(loadRequest.setWaitingOthers());
                }

                // The check confirms each transporter has room for at least one unit; assignLoad
                // then decides how many units each gets, which can be fewer than requested.
                CanAssignLoadResponse response = canAssignLoad(loadRequest);
                if (response.isSuccess()) {
                    final Map<Long, LoadDetailsHolder> allocatedLoad = assignLoad(loadRequest);
                    // assignLoad returns an empty map only when no transporter was requested.
                    if (allocatedLoad.isEmpty()) {
                        // it can be on an error
                        return TryCreateLoadResponse.failed(LOOKUP_OUTCOME.ERROR);
                    }
                    loadRequest.allocateLoad(allocatedLoad);
                } else {
                    // The busy list and limited flag stay on the request for the job reporter and
                    // for the waiting state.
                    loadRequest.setWaiting(response.getBusyTransporters(), response.isLimited());
                }
                return TryCreateLoadResponse.found(loadRequest);
            }
        } catch (Throwable t) {
            // Any failure, including FeatureNotSupportedException from the capacity code, ends as
            // ERROR; the request stays in the queue in whatever state it reached.
            alerter.error(t);
            return TryCreateLoadResponse.failed(LOOKUP_OUTCOME.ERROR);
        }
    }

    /**
     * Decides if asked transporters can handle the extra load sought of their by the request
     */
    private CanAssignLoadResponse canAssignLoad(LoadRequest request) {
        // Checks every requested transporter and gathers all that cannot take more, so success
        // means none failed. A transporter with no entry in transporterLoadMap carries no load and
        // is skipped. limited comes from whichever failing transporter is checked last.
        try {
            alerter.l7info("services.transporter.can.assign", request.toString());
            List<Long> busyTransporters = new ArrayList<>();
            boolean success = true, limited = false;
            for (long thId : request.getRequestedLoad().keySet()) {
                TransporterHost th = gr.get(TransporterHost.class, thId);
                TransporterLoad currentLoad = loads.get().transporterLoadMap.get(thId);
                LoadDetailsHolder requestedLoad = request.getRequestedLoad().get(thId);
                if (requestedLoad == null || currentLoad == null) {
                    continue;
                }
                Pair<Boolean,Boolean> response = hasEnoughLoad(th, currentLoad.getLoadHolder(), requestedLoad,  request.getLimitedTransporterLoad(), request.getJobIdentifier(), request.isHighPriorityLoad());
                if (!response.getOne()){
                    limited = response.getTwo();
                    alerter.l7warn("services.transporter.too.much.load", th.getName(), currentLoad.toString(), requestedLoad.toString(), th.getLoadFactor(), limited, request.toString());
                    busyTransporters.add(thId);
                    success = false;
                }
            }
            return new CanAssignLoadResponse(success, limited, busyTransporters.toArray(new Long[busyTransporters.size()]));
        } catch (Throwable t) {
            alerter.error(t);
            // If the check throws, the request is treated as not assignable, with no busy list.
            return new CanAssignLoadResponse(false);
        }
    }

    /**
     * Returns (enough room, blocked by the per-job limit). DISK_MOUNT load is exclusive: a request
     * mixing it with other types throws, a host carrying it accepts only more DISK_MOUNT, and a
     * DISK_MOUNT request is refused while the host carries anything else. Only one free unit per
     * type is required, since assignLoad may grant fewer units than requested.
     */
    private Pair<Boolean,Boolean> hasEnoughLoad(TransporterHost th, LoadDetailsHolder currentLoadHolder, LoadDetailsHolder requestedLoadHolder, @N Integer limitedTransporterLoad, @N Long jobId, boolean highPriorityLoad) {
        Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> requestedLoad = requestedLoadHolder.getLoadMap();
        boolean hasEnoughLoad = true;
        boolean isLimited = false;
        if (requestedLoadHolder.getLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT) > 0 && requestedLoad.size() != 1) {
            throw new FeatureNotSupportedException(TransporterHost.LOAD_TYPE.DISK_MOUNT.name() + " transporter load is exclusive");
        }
        // Host already carries disk mounts: only a pure DISK_MOUNT request can join, while max
        // minus current stays above zero.
        if (currentLoadHolder.getLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT) > 0) {
            if (requestedLoadHolder.hasLoadsOtherThan(TransporterHost.LOAD_TYPE.DISK_MOUNT)) {
                hasEnoughLoad = false;
            } else {
                Integer maxUnits = th.getMaxLoad(TransporterHost.LOAD_TYPE.DISK_MOUNT, highPriorityLoad);
                Integer currentUnits = currentLoadHolder.getLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT);
                hasEnoughLoad = (maxUnits - currentUnits) > 0;
            }
        } else if (requestedLoadHolder.getLoadFor(TransporterHost.LOAD_TYPE.DISK_MOUNT) <= 0) {
            // Neither side involves DISK_MOUNT: each requested type is checked against the host's
            // priority-dependent maximum.
            for (TransporterHost.LOAD_TYPE type : requestedLoad.keySet()) {
                Integer maxUnits = th.getMaxLoad(type, highPriorityLoad);
                Integer currentUnits = currentLoadHolder.getLoadFor(type);
                // A type with no current units is skipped, so a host that is idle for that type
                // always passes here.
                if(currentUnits == 0){
                    continue;
                }
                // Example: max 10, current 10 gives 0, so the host is busy for this request.
                int maxPossibleUnits = maxUnits - currentUnits;
                if (maxPossibleUnits <= 0) {
                    hasEnoughLoad = false;
                    break;
                }
                // Example: max 10, current 4, limit 3, job already holding 3 gives 3 - 3 = 0, so
                // the request fails with limited set, even though the host has 6 free units.
                if (shouldCheckLimitedTransporterLoadForJob(maxUnits, jobId, limitedTransporterLoad)) {
                    maxPossibleUnits = limitedTransporterLoad - currentLoadHolder.getLoadForJob(type, jobId);
                    if (maxPossibleUnits <= 0) {
                        hasEnoughLoad = false;
                        isLimited = true;
                        break;
                    }
                }
            }
        } else {
            // requesting disk mount load
            if (currentLoadHolder.hasLoadsOtherThan(TransporterHost.LOAD_TYPE.DISK_MOUNT)) {
                hasEnoughLoad = false;
            } else {
                // Requesting DISK_MOUNT on a host carrying nothing else passes whenever the host
                // allows any disk mounts at all.
                int maxUnits = th.getMaxLoad(TransporterHost.LOAD_TYPE.DISK_MOUNT, highPriorityLoad);
                hasEnoughLoad = maxUnits > 0;
            }
        }

        return new ImmutablePair<Boolean, Boolean>(hasEnoughLoad, isLimited);
    }

    /**
     * The per-job limit applies only to job requests with a positive limit below the host maximum.
     * Example: limit 5 with max 4 is ignored, since the host cap is already stricter.
     */
    private boolean shouldCheckLimitedTransporterLoadForJob(Integer maxUnits, @N Long jobId, @N Integer limitedTransporterLoad) {
        return jobId != null && limitedTransporterLoad != null && limitedTransporterLoad > 0 && limitedTransporterLoad < maxUnits;
    }

    /**
     * Free units are the smaller of host room and job room. Example: max 10, current 6 gives 4;
     * limit 3, job holding 1 gives 2; result 2.
     */
    private int calculateMaxPossibleUnits(Integer limitedTransporterLoad, Integer currentUnitsForJob, Integer globalMaxUnits, Integer globalCurrentUnits) {
        int maxUnitsPossible = globalMaxUnits - globalCurrentUnits;
        int maxUnitsPossibleForJob = limitedTransporterLoad - currentUnitsForJob;
        return Math.min(maxUnitsPossible, maxUnitsPossibleForJob);
    }

    /**
     * Assign load for all requested transporter hosts. Updates transporters and job load maps.
     */
    private Map<Long, LoadDetailsHolder> assignLoad(LoadRequest request) {

        // Precondition: LOCK is held and the request has just passed canAssignLoad. For every
        // transporter and type it grants the requested units, capped by host room and the per-job
        // limit, and adds them to the host's load under the request's job identifier. Throws
        // FeatureNotSupportedException when any count is out of range. Marks the request
        // satisfied.
        Map<Long, LoadDetailsHolder> requestedLoadMap = request.getRequestedLoad();
        Map<Long, LoadDetailsHolder> allocatedLoadMap = new HashMap<>();

        alerter.l7info("services.transporter.starting.assignment", request.toString());

        // Creates the counter entry first so the increment after the loop always finds it.
        if (request.isJobRequest()) {
            loads.get().jobLoadMap.putIfAbsent(request.getJobIdentifier(), new JobLoad());
        } else if (request.isActionRequest()) {
            loads.get().actionLoadMap.putIfAbsent(request.getActionIdentifier(), new JobLoad());
        }

        Integer limitedTransporterLoad = request.getLimitedTransporterLoad();
        // Computed across all transporters before the loop, so each transporter receives the same
        // GENERIC_TASK count.
        Integer adjustedRequestedDiskUnits = calculatedAdjustedRequestedDiskCount(
                requestedLoadMap, limitedTransporterLoad, request.getJobIdentifier(), request.isHighPriorityLoad());
        for (long thId : requestedLoadMap.keySet()) {
            final TransporterHost th = gr.get(TransporterHost.class, thId);
            final LoadDetailsHolder requestedLoadHolder = requestedLoadMap.get(thId);
            LoadDetailsHolder maxLoadHolder = new LoadDetailsHolder();

            // A transporter with no load yet gets a fresh entry, which removeLoad deletes again
            // when its total returns to zero.
            TransporterLoad currentTransporterLoad = loads.get().transporterLoadMap.computeIfAbsent(thId, k -> new TransporterLoad());
            final LoadDetailsHolder currentLoadHolder = currentTransporterLoad.getLoadHolder();
            LoadDetailsHolder allocatedLoadHolder = new LoadDetailsHolder();
            allocatedLoadMap.put(thId, allocatedLoadHolder);
            for (TransporterHost.LOAD_TYPE type : requestedLoadHolder.getLoadMap().keySet()) {
                Integer maxUnits = th.getMaxLoad(type, request.isHighPriorityLoad());
                Integer currentUnits = currentLoadHolder.getLoadFor(type);
                // GENERIC_TASK uses the common count from calculatedAdjustedRequestedDiskCount,
                // every other type its own requested count.
                Integer requestedUnits = type == TransporterHost.LOAD_TYPE.GENERIC_TASK ? adjustedRequestedDiskUnits : requestedLoadHolder.getLoadFor(type);
                if (requestedUnits <= 0) {
                    throw new FeatureNotSupportedException("requestedUnits <= 0");
                }
                if (maxUnits <= 0) {
                    throw new FeatureNotSupportedException("maxUnits <= 0");
                }
                if (currentUnits < 0) {
                    throw new FeatureNotSupportedException("currentUnits < 0");
                }

                int maxPossibleUnits = maxUnits - currentUnits;
                if (shouldCheckLimitedTransporterLoadForJob(maxUnits, request.getJobIdentifier(), limitedTransporterLoad)) {
                    int currentUnitsForJob = currentLoadHolder.getLoadForJob(type, request.getJobIdentifier());
                    maxPossibleUnits = calculateMaxPossibleUnits(limitedTransporterLoad, currentUnitsForJob, maxUnits, currentUnits);
                }
                // Grants what was asked when it fits. Example: requested 5 with 3 free gives 3.
                Integer allocatedUnits = requestedUnits > maxPossibleUnits ? maxPossibleUnits : requestedUnits;
                if (allocatedUnits <= 0) {
                    throw new FeatureNotSupportedException("allocatedUnits <= 0");
                }
                // The allocated holder records this request's share for removeLoad to subtract
                // later; the host's holder accumulates the job's total. Example: job already
                // holding 2 plus 3 allocated stores 5.
                allocatedLoadHolder.setLoadFor(type, request.getJobIdentifier(), allocatedUnits);
                int newUnits = currentLoadHolder.getLoadForJob(type, request.getJobIdentifier()) + allocatedUnits;
                currentLoadHolder.setLoadFor(type, request.getJobIdentifier(), newUnits);
                // maxLoadHolder exists only for the log line below.
                maxLoadHolder.setLoadFor(type, request.getJobIdentifier(), maxUnits);
            }

            // Only job requests enter the transporter's job set, which getAssignedJobs and
            // isAssignedLoad read.
            if (request.isJobRequest()) {
                currentTransporterLoad.getJobIds().add(request.getJobIdentifier());
            }

            try {
                alerter.l7info("services.transporter.added.load",
                        th.getName(),
                        currentTransporterLoad.toString(),
                        maxLoadHolder.toString(),
                        requestedLoadHolder.toString(),
                        allocatedLoadHolder.toString());
            } catch (Throwable t) {
                // a logging failure must not affect the assignment
                alerter.error(t);
            }
        }

        // removeLoad uses this count to decide when the job's entry and its transporter job ids
        // can go.
        if (request.isJobRequest()) {
            loads.get().jobLoadMap.get(request.getJobIdentifier()).incSatisfiedRequestCount();
        } else if (request.isActionRequest()) {
            loads.get().actionLoadMap.get(request.getActionIdentifier()).incSatisfiedRequestCount();
        }

        request.setSatisfied();
        return allocatedLoadMap;
    }
    
    /**
     * Returns the smallest number of GENERIC_TASK units any requesting transporter could grant, or
     * Integer.MAX_VALUE when no transporter asks for that type. Example: host 1 requests 4 with 6
     * free gives 4, host 2 requests 4 with 2 free gives 2, so the result is 2 and both hosts get
     * 2. Transporters requesting zero are ignored.
     */
    private Integer calculatedAdjustedRequestedDiskCount(
            Map<Long, LoadDetailsHolder> requestedLoadMap,
            @N Integer limitedTransporterLoad,
            @N Long jobId,
            boolean highPriorityLoad) {
        int requestedDiskUnits = Integer.MAX_VALUE;
        for (long thId : requestedLoadMap.keySet()) {
            LoadDetailsHolder requestedLoadHolder = requestedLoadMap.get(thId);
            Integer requestedUnits = requestedLoadHolder.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
            if (requestedUnits == 0) {
                continue;
            }
            TransporterLoad currentTransporterLoad = loads.get().transporterLoadMap.get(thId);
            TransporterHost th = gr.get(TransporterHost.class, thId);
            int maxUnits = th.getMaxLoad(TransporterHost.LOAD_TYPE.GENERIC_TASK, highPriorityLoad);
            // A transporter with no entry in transporterLoadMap counts as carrying zero units.
            int currentUnits = currentTransporterLoad == null ? 0 : currentTransporterLoad.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
            int maxPossibleUnits = maxUnits - currentUnits;
            if (shouldCheckLimitedTransporterLoadForJob(maxUnits, jobId, limitedTransporterLoad)) {
                Integer currentUnitsForJob = currentTransporterLoad == null
                        ? 0
                        : currentTransporterLoad.getLoadHolder().getLoadForJob(TransporterHost.LOAD_TYPE.GENERIC_TASK, jobId);
                maxPossibleUnits = calculateMaxPossibleUnits(limitedTransporterLoad, currentUnitsForJob, maxUnits, currentUnits);
            }
            if (requestedUnits <= 0) {
                throw new FeatureNotSupportedException("requestedUnits <= 0");
            }
            if (maxUnits <= 0) {
                throw new FeatureNotSupportedException("maxUnits <= 0");
            }
            if (currentUnits < 0) {
                throw new FeatureNotSupportedException("currentUnits < 0");
            }
            int predictedAllocatedUnits = requestedUnits > maxPossibleUnits ? maxPossibleUnits : requestedUnits;
            if (predictedAllocatedUnits <= 0) {
                throw new FeatureNotSupportedException("predictedAllocatedUnits <= 0");
            }
            if (requestedDiskUnits > predictedAllocatedUnits) {
                requestedDiskUnits = predictedAllocatedUnits;
            }
        }
        return requestedDiskUnits;
    }

    /**
     * Cancels the waiting tasks of a job, optionally only those with the given identifiers
     */
    public boolean cancelAllWaitingJobTasks(Long jobId, @N Collection<Long> identifiers) {
        // With identifiers null every request of the job is a candidate, otherwise only those
        // whose description identifier is listed. Satisfied requests are kept; unsatisfied ones,
        // including already closed ones, are removed. Returns true when at least one was removed.
        // No waiting requests are processed afterwards, as unsatisfied requests hold no load.
        boolean cancelled = false;
        synchronized (LOCK) {
            List<LoadRequest> requests = loads.get().requests;
            Iterator<LoadRequest> iterator = requests.listIterator();
            while (iterator.hasNext()) {
                LoadRequest loadRequest = iterator.next();
                boolean cancel = false;
                if (jobId.equals(loadRequest.getJobIdentifier())) {
                    if (identifiers == null || identifiers.contains(loadRequest.getRequestDescription().getIdentifier())) {
                        cancel = true;
                    }
                }
                if (cancel) {
                    if (cancelPending(loadRequest)) {
                        iterator.remove();
                        if (!cancelled) {
                            cancelled = true;
                        }
                    }
                }
            }
        }
        return cancelled;
    }


    /**
     * Cancel a pending load request (before it gets satisfied)
     */
    public boolean cancelTask(Long requestId) {
        // Stops at the first request with the id. Returns false when no request matches or when it
        // is already satisfied, in which case it stays in the queue.
        boolean cancelled = false;
        synchronized (LOCK) {
            List<LoadRequest> requests = loads.get().requests;
            Iterator<LoadRequest> iterator = requests.listIterator();
            while (iterator.hasNext()) {
                LoadRequest loadRequest = iterator.next();
                if (!requestId.equals(loadRequest.getId())) {
                    continue;
                }
                if (cancelPending(loadRequest)) {
                    iterator.remove();
                    cancelled = true;
                }
                break;
            }
        }
        return cancelled;
    }

    /**
     * The task will be cancelled only if it has not been satisfied yet
     *
     * @param request request to be cancelled
     * @return false if request is satisfied
     */
    private boolean cancelPending(LoadRequest request) {
        // Returning true for an already closed request lets the caller remove it from the queue
        // without waking its caller a second time.
        if (request.isSatisfied()) {
            alerter.l7info("services.transporter.request.cannot.cancel", request.toString());
            return false;
        } else if (request.isClosed()) {
            alerter.l7info("services.transporter.request.cancelling.skip", request.toString());
        } else {
            alerter.l7info("services.transporter.request.cancelling", request.toString());
            request.closeAndWake(LoadRequest.CLOSE_REASON.CANCEL);
        }
        return true;
    }

    /**
     * Remove transporter load after task has finished
     */
    public boolean removeLoad(Long requestId, boolean deleteRequestIfNonJob) {
        // Call after the task using the load has finished. Job requests stay in the queue for
        // unregisterJobRun unless they are non-job and deleteRequestIfNonJob is true. It
        // decrements the job's satisfied count, subtracts each transporter's allocated units,
        // drops emptied entries, and finally closes the request with DONE to wake any waiter. It
        // does not itself run processWaiting for the freed units.
        try {
            synchronized (LOCK) {
                alerter.l7info("services.transporter.removing.load", requestId);

                LoadRequest request = null;
                for (Iterator<LoadRequest> iterator = loads.get().requests.listIterator(); iterator.hasNext(); ) {
                    LoadRequest loadRequest = iterator.next();
                    if (requestId != loadRequest.getId()) {
                        continue;
                    }
                    request = loadRequest;
                    if (deleteRequestIfNonJob && !request.isJobRequest()) {
                        removeRequest(iterator, request);
                    }
                    break;
                }
                if (request == null) {
                    return false;
                }

                if (!request.isSatisfied()) {
                    alerter.l7warn("services.transporter.removing.unsatisfied.load", requestId, request.dumpFlow());
                }

                Long jobId = request.getJobIdentifier();
                boolean jobLoadWillBeRemoved = false;
                if (jobId != null) {
                    Map<Long, JobLoad> jobLoadMap = loads.get().jobLoadMap;
                    JobLoad jobLoad = jobLoadMap.get(jobId);
                    if (jobLoad != null) {
                        // Example: a count of 1 predicts 0, so the job's entry is removed; a count
                        // of 3 is decremented to 2 and the entry kept.
                        long requestPredictedCount = jobLoad.getSatisfiedRequestCount() - 1;
                        if (requestPredictedCount <= 0) {
                            jobLoadMap.remove(jobId);
                            jobLoadWillBeRemoved = true;
                        } else {
                            jobLoad.decSatisfiedRequestCount();
                        }
                        if (!jobLoadWillBeRemoved && jobLoad.getSatisfiedRequestCount() == 0) {
                            // This clue will help show that the algorithm that removes job load is broken
                            // The inconsistency is only reported so the operation can go on
                            alerter.l7error("services.transporter.removing.err6");
                        }
                    }
                }

                // A request that was never satisfied has no allocation, so only the job count and
                // the close step apply.
                Map<Long, LoadDetailsHolder> allocatedLoad = request.getAllocatedLoad();
                if (allocatedLoad != null) {
                    for (Long thId : allocatedLoad.keySet()) {
                        TransporterHost th = gr.get(TransporterHost.class, thId);
                        TransporterLoad trLoad = loads.get().transporterLoadMap.get(thId);
                        // A missing entry is recreated so the subtraction below can still proceed.
                        if (trLoad == null) {
                            loads.get().transporterLoadMap.put(thId, trLoad = new TransporterLoad());
                            // The inconsistency is only reported so the operation can go on
                            alerter.l7error("services.transporter.removing.err4");
                        }
                        final LoadDetailsHolder currentLoadHolder = trLoad.getLoadHolder();
                        LoadDetailsHolder allocatedLoadHolder = allocatedLoad.get(thId);
                        try {
                            alerter.l7info("services.transporter.removing.load.rn1",
                                    th.getName(),
                                    request.getId(),
                                    allocatedLoadHolder.toString(),
                                    currentLoadHolder.toString());
                        } catch (Throwable t) {
                            // a logging failure must not affect the removal
                            alerter.error(t);
                        }
                        for (TransporterHost.LOAD_TYPE type : allocatedLoadHolder.getLoadMap().keySet()) {
                            // Units are keyed by the request's job identifier, null for action and
                            // non-job requests, matching how assignLoad stored them. Example:
                            // allocated 3 from current 5 leaves 2; from current 2 the result -1 is
                            // clamped to 0.
                            int allocatedUnits = allocatedLoadHolder.getLoadForJob(type, jobId);
                            int currentUnits = currentLoadHolder.getLoadForJob(type, jobId);
                            int newCurrentUnits = currentUnits - allocatedUnits;
                            if (newCurrentUnits < 0) {
                                // The inconsistency is only reported and the load is reset to zero
                                alerter.l7error("services.transporter.removing.err3", type);
                                newCurrentUnits = 0;
                            }
                            currentLoadHolder.setLoadFor(type, jobId, newCurrentUnits);
                        }

                        if (trLoad.getTotalLoad() < 0) {
                            // The inconsistency is only reported so the operation can go on
                            alerter.l7error("services.transporter.removing.err2");
                        }
                        if (jobId != null && !jobLoadWillBeRemoved && trLoad.getJobIds().isEmpty()) {
                            // The inconsistency is only reported so the operation can go on
                            alerter.l7error("services.transporter.removing.err1");
                        }

                        // The job id leaves a transporter's set only once its last satisfied
                        // request has been removed.
                        if (jobId != null && jobLoadWillBeRemoved) {
                            trLoad.getJobIds().remove(jobId);
                        }
                        // Removing the emptied entry keeps the map holding only loaded
                        // transporters, which canAssignLoad and the summaries treat as idle when
                        // absent.
                        if (trLoad.getTotalLoad() == 0) {
                            loads.get().transporterLoadMap.remove(thId);
                        }
                        alerter.l7info("services.transporter.removing.load.rn",
                                th.getName(),
                                request.getId(),
                                allocatedLoadHolder.toString(),
                                currentLoadHolder.toString());
                    }
                }

                request.closeAndWake(LoadRequest.CLOSE_REASON.DONE);
            }
            return true;
        } catch (Throwable t) {
            alerter.error(t);
        }
        return true;  // an error during removal is still reported as removed
    }

    /**
     * Takes the caller's iterator so the list can be changed during iteration without
     * ConcurrentModificationException.
     */
    private void removeRequest(Iterator<LoadRequest> iterator, LoadRequest request) {
        iterator.remove();
        alerter.l7info("services.transporter.request.removed", request.toString());
    }

    /**
     * Retrieves assigned jobs for a transporter host
     *
     * @param th transporter host
     */
    public List<Long> getAssignedJobs(TransporterHost th) {
        // Returns a copy of the transporter's job ids, or an empty list when the transporter
        // carries no load.
        synchronized (LOCK) {
            return loads.get().transporterLoadMap.containsKey(th.getId())
                    ? new ArrayList<>(loads.get().transporterLoadMap.get(th.getId()).getJobIds())
                    : Collections.emptyList();
        }
    }

    /**
     * Retrieves the load summary for a transporter host
     */
    public TransporterLoad getSummary(TransporterHost th) {
        // Returns null when the transporter carries no load.
        synchronized (LOCK) {
            // a copy is returned so the internal state is not shared with the caller
            TransporterLoad tl = loads.get().transporterLoadMap.get(th.getId());
            return tl != null ? new TransporterLoad(tl) : null;
        }
    }

    /**
     * Retrieves the load summary for transporter hosts
     */
    public List<TransporterDetailedLoad> getSummary(List<TransporterHost> list) {
        // Result positions match the input list, holding null for transporters without load; each
        // entry is built from convertToNonJobIdLoadMap of the current load.
        synchronized (LOCK) {
            List<TransporterDetailedLoad> resultList = new ArrayList<>();
            for (TransporterHost th : list) {
                TransporterLoad tl = loads.get().transporterLoadMap.get(th.getId());
                TransporterDetailedLoad detailedLoad = tl != null ? new TransporterDetailedLoad(new HashMap(tl.getLoadHolder().convertToNonJobIdLoadMap())) : null;
                resultList.add(detailedLoad);
            }
            return resultList;
        }
    }

    /**
     * Retrieves pending load summary for the given transporter hosts
     */
    public List<TransporterDetailedLoad> getPendingSummary(List<TransporterHost> list) {
        // Collects the requested load of every request that is neither satisfied nor closed,
        // merging several requests for the same transporter through updateLoadMap. The result
        // lines up with the input list and holds null where nothing is pending.
        synchronized (LOCK) {
            Map<Long, TransporterDetailedLoad> resultMap = new HashMap<>();
            List<LoadRequest> requests = loads.get().requests;
            for (LoadRequest request : requests) {
                if (request.isSatisfied() || request.isClosed()) {
                    continue;
                }
                for (TransporterHost th : list) {
                    if (request.getRequestedLoad() != null && request.getRequestedLoad().containsKey(th.getId())) {
                        LoadDetailsHolder requestedLoad = request.getRequestedLoad().get(th.getId());
                        if (resultMap.containsKey(th.getId())) {
                            resultMap.get(th.getId()).updateLoadMap(requestedLoad.convertToNonJobIdLoadMap());
                        } else {
                            resultMap.put(th.getId(), new TransporterDetailedLoad(new HashMap(requestedLoad.convertToNonJobIdLoadMap())));
                        }
                    }
                }
            }
            List<TransporterDetailedLoad> resultList = new ArrayList<>();
            for (TransporterHost th : list) {
                resultList.add(resultMap.getOrDefault(th.getId(), null));
            }
            return resultList;
        }
    }

    /**
     * Package-private entry point run by the 10-second watchdog task.
     */
    void runPeriodicWatchdog() {
        expireRequests();
    }

    void runPeriodicStatisticsDump() {
        dumpStats();
    }

    /**
     * Notifies the user for each job whose tasks have been waiting for too long.
     * Each transporter that the job tasks are waiting for will be reported as busy.
     */
    private void runJobReporterTask() {
        // Across all tenants, picks job requests that are waiting, created more than a minute ago
        // and not yet reported, and groups them by job id. For each job it raises one
        // TransporterIsBusyAlarm per busy transporter and marks the requests reported, so later
        // runs skip them.
        synchronized (LOCK) {
            HashMap<String, GlobalLoadHolder> copy = loads.getCopy();
            DateTime now = DatetimeUtils.getCurrentDatetime();
            DateTime waitTime = now.minusMinutes(1);
            Map<Long, List<LoadRequest>> loadRequestsMap = new HashMap<>();
            for (GlobalLoadHolder globalLoadHolder : copy.values()) {
                List<LoadRequest> loadRequests = globalLoadHolder.requests;
                if (!loadRequests.isEmpty()) {
                    alerter.l7info("services.transporter.request.waiting.in.queue", loadRequests);
                }
                for (LoadRequest request : loadRequests) {
                    if (request.isJobRequest() && request.isWaiting()
                            && !request.isWaitingStateReported()
                            && request.getCreatedTimestamp().isBefore(waitTime)) {
                        loadRequestsMap.putIfAbsent(request.getJobIdentifier(), new ArrayList<>());
                        loadRequestsMap.get(request.getJobIdentifier()).add(request);
                    }
                }
            }

            if (loadRequestsMap.isEmpty()) {
                return;
            }

            for (Long jobId : loadRequestsMap.keySet()) {
                Integer jobObjectsCount = getJobObjectCount(jobId);
                // Example: a job with 5 job objects and 3 long-waiting requests is skipped this
                // run and looked at again next minute; with 5 waiting requests it is reported. A
                // null count means the job was missing, had no objects or the lookup failed, and
                // the job is reported anyway.
                List<LoadRequest> requests = loadRequestsMap.get(jobId);
                // Avoid the scenario that the tasks of a job were added in multiple iterations, so we must be sure the
                // job has submitted all its tasks first before looking up for waiting ones. This is done via comparing
                // the requests count with the job objects count, which could all be exceptional though as some job
                // tasks do not create job objects.
                if (jobObjectsCount == null || jobObjectsCount == requests.size()) {
                    // Report each busy transporter of the job only once.
                    Set<Long> reportedTransporters = new HashSet<>();
                    // The transporter set is local to one job, so the same transporter can still
                    // be reported for other jobs.
                    for (LoadRequest request : requests) {
                        if (request.getBusyTransporters() == null) {
                            continue;
                        }
                        for (Long transporterId : request.getBusyTransporters()) {
                            if (!reportedTransporters.contains(transporterId)) {
                                TransporterHost transporterHost = gr.get(TransporterHost.class, transporterId);
                                if (transporterHost == null) {
                                    // This must never happen but to be on the safe side.
                                    alerter.l7warn("services.transporter.null.transporter", String.valueOf(transporterId));
                                } else {
                                    Job job = gr.get(Job.class, jobId);
                                    if (job == null) {
                                        // This must never happen but to be on the safe side.
                                        alerter.l7warn("services.transporter.null.jobid", String.valueOf(jobId), transporterHost.getName());
                                    } else {
                                        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION,
                                                new TransporterIsBusyAlarm(job, transporterHost));
                                    }
                                }
                                reportedTransporters.add(transporterId);
                            }
                        }
                        request.setWaitingStateReported(true);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the job is missing, has no job objects or the lookup throws. The
     * one-element array lets the lambda passed to gr.read hand back its result, since lambdas
     * cannot assign local variables.
     */
    private Integer getJobObjectCount(Long jobId) {
        Integer[] jobObjectsCount = new Integer[]{null};
        try {
            gr.read(() -> {
                Job job = gr.get(Job.class, jobId);
                if (job == null) {
                    return;
                }
                int joCount = gr.getInstanceCount(JobObject.class, null, "job", job);
                jobObjectsCount[0] = joCount > 0 ? joCount : null;
            });
        } catch (Exception e) {
            alerter.error(e);
        }
        return jobObjectsCount[0];
    }

    /**
     * Under LOCK, for every tenant, closes and removes requests that timed out, were stopped or
     * stayed created too long, and counts requests older than three days only to log them. Waiting
     * requests of affected tenants are then processed outside the lock. Timeouts run from creation
     * time and are checked every 10 seconds, so a 60-second request may be closed up to about 70
     * seconds after it was created.
     */
    private void expireRequests() {
        LoadRequest firstTooOldRequest = null;
        int tooOldCount = 0;
        Set<String> tenantsWithRemovedRequests = new HashSet<>();
        synchronized (LOCK) {
            HashMap<String, GlobalLoadHolder> copy = loads.getCopy();
            DateTime now = DatetimeUtils.getCurrentDatetime();
            DateTime deadlineCreated = now.minusHours(
                    settingsService.getIntegerValue("system.transporter.load.max.time.created.state.hours", 5));
            DateTime deadlineAny = now.minusDays(3);

            for (Map.Entry<String, GlobalLoadHolder> tenantEntry : copy.entrySet()) {
                GlobalLoadHolder globalLoadHolder = tenantEntry.getValue();
                List<LoadRequest> requests = globalLoadHolder.requests;
                for (Iterator<LoadRequest> iterator = requests.listIterator(); iterator.hasNext(); ) {
                    LoadRequest loadRequest = iterator.next();
                    DateTime createdTimestamp = loadRequest.getCreatedTimestamp();
                    Integer waitingTimeoutSeconds = loadRequest.getWaitingTimeoutSeconds();
                    StopListener stopListener = loadRequest.getStopListener();
                    boolean removeRequest = false;
                    LoadRequest.CLOSE_REASON closeReason = null;
                    // Requests older than three days are only counted for the log line after the
                    // loop; this check removes nothing.
                    if (createdTimestamp.isBefore(deadlineAny)) {
                        tooOldCount++;
                        if (firstTooOldRequest == null) {
                            firstTooOldRequest = loadRequest;
                        }
                    }
                    // Checks run in order and the first match wins: own timeout for unsatisfied,
                    // unclosed requests (REQUEST_TIMEOUT), then stopped listener for unsatisfied
                    // requests (STOP), then a still-created request older than the configured
                    // hours (GLOBAL_TIMEOUT).
                    if (waitingTimeoutSeconds != null && createdTimestamp.isBefore(now.minusSeconds(waitingTimeoutSeconds))
                            && !loadRequest.isSatisfied() && !loadRequest.isClosed()) {
                        alerter.l7info("services.transporter.expiration.start2", loadRequest.toString());
                        removeRequest = true;
                        closeReason = LoadRequest.CLOSE_REASON.REQUEST_TIMEOUT;
                    } else if (stopListener != null && stopListener.isStopped() && !loadRequest.isSatisfied()) {
                        alerter.l7info("services.transporter.expiration.start3", loadRequest.toString());
                        removeRequest = true;
                        closeReason = LoadRequest.CLOSE_REASON.STOP;
                    } else if (loadRequest.isCreated() && createdTimestamp.isBefore(deadlineCreated)) {
                        alerter.l7info("services.transporter.expiration.start1", loadRequest.toString());
                        closeReason = LoadRequest.CLOSE_REASON.GLOBAL_TIMEOUT;
                        removeRequest = true;
                    }
                    if (removeRequest) {
                        if (closeReason == LoadRequest.CLOSE_REASON.GLOBAL_TIMEOUT) {
                            // Only GLOBAL_TIMEOUT ids are kept, so a caller whose later
                            // tryCreateLoad misses the request gets REQUEST_EXPIRED rather than
                            // ERROR.
                            globalLoadHolder.expiredRequestIds.put(loadRequest.getId(), Boolean.TRUE);
                        }
                        loadRequest.closeAndWake(closeReason);
                        iterator.remove();
                        tenantsWithRemovedRequests.add(tenantEntry.getKey());
                    }
                }
            }
        }
        // Runs after LOCK is released; the processing methods take it again per tenant.
        processWaitingRequests(tenantsWithRemovedRequests);
        if (firstTooOldRequest != null) {
            alerter.l7info("services.transporter.too.old.exists", tooOldCount, firstTooOldRequest.toString());
        }
    }

    /**
     * For those tenants whose requests have been removed, if they have any waiting requests, start activating them.
     */
    private void processWaitingRequests(Set<String> tenantIds) {
        // loads.get() inside processWaiting resolves the current tenant, so each call runs inside
        // a RunAsClosure for that tenant to reach its holder.
        for (String tid : tenantIds) {
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    processWaiting();
                    processWaitingOthers();
                    return null;
                }
            }.runAsNoException(tid);
        }
    }

    /**
     * Builds the text under LOCK and logs it after release, listing only tenants with queued
     * requests together with their job and transporter load maps.
     */
    public void dumpStats() {
        String dump = "";
        synchronized (LOCK) {
            HashMap<String, GlobalLoadHolder> copy = loads.getCopy();
            for (String tid : copy.keySet()) {
                GlobalLoadHolder globalLoadHolder = copy.get(tid);
                if (!globalLoadHolder.requests.isEmpty()) {
                    String requestDump = "";
                    int count = 0;
                    for (LoadRequest request : globalLoadHolder.requests) {
                        requestDump += "\r\n" + Lang.get("services.transporter.request.dump.line",
                                ++count,
                                request.getId(),
                                request.getJobIdentifier(),
                                request.dumpFlow(),
                                request.getCreatedTimestamp(),
                                request.getRequestDescription());
                    }

                    dump += Lang.get("services.transporter.dump.line",
                            tid,
                            globalLoadHolder.requests.size(),
                            requestDump,
                            new SerializationUtils.PrettyPrintingMap(globalLoadHolder.jobLoadMap).toString(),
                            new SerializationUtils.PrettyPrintingMap(globalLoadHolder.transporterLoadMap).toString());
                }
            }
        }
        if (!dump.isEmpty()) {
            alerter.l7info("services.transporter.dump", dump);
        }
    }

    /**
     * Precondition: the request is satisfied or closed, otherwise it throws. Satisfied is checked
     * first, so it wins over a close reason; DONE and a missing reason both map to OTHER.
     */
    private AssignLoadResponse.RESULT convertLoadRequestResult(LoadRequest loadRequest) {
        AssignLoadResponse.RESULT result;
        if (loadRequest.isSatisfied()) {
            result = AssignLoadResponse.RESULT.SATISFIED;
        } else if (loadRequest.isClosed()) {
            LoadRequest.CLOSE_REASON closeReason = loadRequest.getCloseReason();
            if (closeReason == null) {
                result = AssignLoadResponse.RESULT.OTHER;
            } else {
                switch (closeReason) {
                    case REQUEST_TIMEOUT:
                    case GLOBAL_TIMEOUT:
                        result = AssignLoadResponse.RESULT.TIMED_OUT;
                        break;
                    case STOP:
                        result = AssignLoadResponse.RESULT.STOPPED;
                        break;
                    case CANCEL:
                        result = AssignLoadResponse.RESULT.CANCELLED;
                        break;
                    case DONE:
                        result = AssignLoadResponse.RESULT.OTHER;
                        break;
                    default:
                        throw new FeatureNotSupportedException("close reason is not supported: " + closeReason);
                }
            }
        } else {
            throw new FeatureNotSupportedException("the load flow must be in final state");
        }

        return result;
    }

    /**
     * For the current tenant, sums requested units (not allocated units) of satisfied requests as
     * running and of waiting or waiting-others requests as waiting; created and closed requests
     * are not counted.
     */
    public TransporterLoadStatisticResponse getLoadStatus() {
        synchronized (LOCK) {
            List<LoadRequest> requests = loads.get().requests;
            TransporterLoadStatisticResponse response = new TransporterLoadStatisticResponse();
            for (LoadRequest request : requests) {
                if (request.isSatisfied()) {
                    response.setRunningTasks(response.getRunningTasks() + getTotalLoadPerTaskId(request));
                } else if (request.isWaiting() || request.isWaitingOthers()) {
                    response.setWaitingTasks(response.getWaitingTasks() + getTotalLoadPerTaskId(request));
                }
            }
            return response;
        }
    }

    /**
     * Adds every unit over all transporters, load types and per-job entries of the requested load.
     * Example: host 1 with 2 GENERIC_TASK and host 2 with 2 GENERIC_TASK and 1 DISK_MOUNT give 5.
     */
    public int getTotalLoadPerTaskId(LoadRequest request) {
        if (request == null) {
            return 0;
        }
        int totalLoad = 0;
        Map<Long, LoadDetailsHolder> requestedLoad = request.getRequestedLoad();
        for (LoadDetailsHolder taskDetail : requestedLoad.values()) {
            Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> loadMap = taskDetail.getLoadMap();
            for (Map<Long, Integer> loadValue : loadMap.values()) {
                totalLoad += loadValue.values().stream().mapToInt(Integer::intValue).sum();
            }
        }
        return totalLoad;
    }

    /**
     * Only the job's waiting requests take the new priority; the queue is then resorted, which
     * changes nothing without the licence.
     */
    public void updateJobPriorityToTransporterLoadRequest(Long jobId, Integer jobPriority) {
        synchronized (LOCK) {
            List<LoadRequest> loadRequests = loads.get().requests.stream()
                    .filter(l -> l.getJobIdentifier() != null && l.getJobIdentifier().equals(jobId) && l.isWaiting())
                    .collect(Collectors.toList());
            for (LoadRequest loadRequest : loadRequests) {
                loadRequest.setJobPriority(jobPriority);
            }
            sortLoadRequests();
        }
    }

    /**
     * Orders by job priority ascending, ties broken by request id, so a lower priority value moves
     * ahead; this order decides who tryCreateLoad and processWaitingOthers serve first. Without
     * the licence property the list is left unsorted.
     */
    private void sortLoadRequests() {
        boolean licenseAllowJobPriority =
                licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_PRIORITY, false);
        if (licenseAllowJobPriority) {
            loads.get().requests.sort(
                    Comparator.comparing(LoadRequest::getJobPriority)
                            .thenComparing(LoadRequest::getId));
            alerter.l7info("services.transporter.load.request.priority.list", loads.get().requests.toString());
        } else {
            alerter.l7info("services.transporter.license.not.supported.job.priority");
        }
    }

    /**
     * A null callback is allowed; any exception is logged and swallowed.
     */
    private void executeCallback(ExecuteClosure3 callback) {
        try {
            if (null != callback) {
                callback.execute();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
