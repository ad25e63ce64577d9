/*
 * Shares each throttling rule's bandwidth among transfer requests that call allocate, and keeps
 * that state per tenant. Rule events and tenant enabling fill a map of RuleAllocationInfo pools.
 * Each allocate call queues a BandwidthAllocationRequest and blocks on that request's own lock. A
 * periodic task then walks every tenant, hands out whole 1,000,000-unit chunks from each rule's
 * pool, marks the requests processed and wakes their callers. deallocate puts the granted amount
 * back into the pool. All shared state is read and changed under LOCK.
 */
package com.company.product.services.bandwidth.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.bandwidth.core.call.AllocateRequest;
import com.company.product.services.bandwidth.core.call.AllocateResponse;
import com.company.product.services.bandwidth.core.dto.BandwidthAllocationRequest;
import com.company.product.services.bandwidth.core.dto.BandwidthAllocationStateHolder;
import com.company.product.services.bandwidth.core.dto.RuleAllocationInfo;
import com.company.product.services.bandwidth.core.event.BandwidthThrottlingRuleCreatedEvent;
import com.company.product.services.bandwidth.core.event.BandwidthThrottlingRuleRemovedEvent;
import com.company.product.services.bandwidth.core.event.BandwidthThrottlingRuleUpdatedEvent;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Works as a tenant lifecycle participant: normal tenants load their rules on enable, the master
 * tenant installs the two periodic tasks, and disable or remove drops a tenant's state.
 */
@Service
public class BandwidthAllocationService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Size of one allocation chunk. Grants are always whole multiples of this, and a pool holding
     * less than one chunk grants nothing.
     */
    private final static Long MBITPS_1 = 1000000L;
    /**
     * Generated once per class load. applySchedule removes the task by this id before queuing it
     * again, so a later call replaces the earlier schedule.
     */
    private final static String BANDWIDTH_THROTTLING_SCHEDULE_UUID = UUID.randomUUID().toString();

    /**
     * Guards every tenant state, rule pool and request queue. It is held while individual request
     * locks are notified, but allocate never waits while holding it, so the nested order is always
     * LOCK then request lock.
     */
    private final Object LOCK = new Object();

    /**
     * Gives one state holder per tenant, created on first get() in that tenant's context.
     * getCopy() returns all of them keyed by tenant id.
     */
    private final TenantLocal<BandwidthAllocationStateHolder> tenantStates = new TenantLocal<BandwidthAllocationStateHolder>() {
        @Override
        protected BandwidthAllocationStateHolder initialValue() {
            return new BandwidthAllocationStateHolder();
        }
    };

    /**
     * Registers this instance's listeners with the alerter; the three rule-event handlers below
     * are annotated for it.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    /**
     * Each rule handler takes LOCK itself, because the handle* methods do not synchronize. It logs
     * any Throwable rather than passing it back to the event publisher.
     */
    @EventListener
    private void onBandwidthThrottlingRuleCreated(final BandwidthThrottlingRuleCreatedEvent event) {
        try {
            synchronized (LOCK) {
                final BandwidthThrottlingRule rule = event.getBandwidthThrottlingRule();
                handleRuleCreated(rule);
            }
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    @EventListener
    private void onBandwidthThrottlingRuleUpdated(final BandwidthThrottlingRuleUpdatedEvent event) {
        try {
            synchronized (LOCK) {
                final BandwidthThrottlingRule rule = event.getBandwidthThrottlingRule();
                handleRuleUpdated(rule);
            }
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    @EventListener
    private void onBandwidthThrottlingRuleRemoved(final BandwidthThrottlingRuleRemovedEvent event) {
        try {
            synchronized (LOCK) {
                final BandwidthThrottlingRule rule = event.getBandwidthThrottlingRule();
                handleRuleRemoved(rule);
            }
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * On enable, the tenant's stored rules are read as that tenant's system account and turned
     * into pools. handleRuleCreated replaces any pool with the same id, so enabling twice does not
     * create duplicates.
     */
    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
        if (request.isNormalTenant()) {
            new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    synchronized (LOCK) {
                        gr.read(() -> {
                            final List<BandwidthThrottlingRule> allRules = gr.getAll(BandwidthThrottlingRule.class);
                            for (final BandwidthThrottlingRule rule : allRules) {
                                handleRuleCreated(rule);
                            }
                        });
                    }
                    return null;
                }

            }.runAsSystemNoException(request.getTid());
        }
        // Only the master tenant sets up the schedules. The request sweep runs every "frequency"
        // seconds, with 30 as the default setting.
        if (request.isMasterTenant()) {
            final Integer frequency = settingsService.getIntegerValue("system.bandwidth.throttling.frequency", 30);
            applySchedule(frequency);
            setupPeriodicStatsDumpTask();
        }
    }

    /**
     * Queues a silent task that dumps allocation statistics every 10 minutes under the master
     * system account.
     */
    private void setupPeriodicStatsDumpTask() {
        final String dumpTaskName = Lang.get("services.bandwidth.throttling.dump.task.name");
        final Schedule dumpSchedule = Schedule.createPeriodical(UUID.randomUUID(), dumpTaskName, ScheduleConstants.EveryType.MINUTE, 10, null).beSilent();
        taskExecutorService.queueUnique(dumpTaskName, BasicAccountInfo.createMasterSystem(), dumpSchedule, (TaskClosure) factory -> runPeriodicStatisticsDump());
    }

    /**
     * A frequency of zero or less falls back to 30 seconds. For example, a setting of -5 schedules
     * the sweep every 30 seconds.
     */
    void applySchedule(int frequency) {
        if (frequency <= 0) {
            frequency = 30;
        }
        final String taskName = Lang.get("services.bandwidth.throttling.task.process.requests");
        final Schedule taskSchedule = Schedule.createPeriodical(BANDWIDTH_THROTTLING_SCHEDULE_UUID, taskName, ScheduleConstants.EveryType.SECOND, frequency, null).beSilent();
        // Removes any earlier sweep task before queuing, so a changed frequency replaces the old
        // schedule.
        taskExecutorService.removeTask(BANDWIDTH_THROTTLING_SCHEDULE_UUID);
        taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), taskSchedule, (TaskClosure) factory -> processRequests());
    }

    @Override
    public void tenantDisable(final TenantLifecycleRequest request) throws Exception {
        removeAllTenantData(request.getTid());
    }

    @Override
    public void tenantRemove(final TenantRemoveLifecycleRequest request) {
        removeAllTenantData(request.getTid());
    }

    /**
     * Rejects the tenant's queued requests before dropping its state. Callers blocked in allocate
     * are woken with a null allocation; without this they would wait forever, since the sweep no
     * longer visits the removed state.
     */
    private void removeAllTenantData(final String tid) {
        synchronized (LOCK) {
            // Looks the state up by the explicit tenant id from a copy of the map, not through
            // get(). get() would resolve the current tenant and could create an empty holder.
            final BandwidthAllocationStateHolder state = tenantStates.getCopy().get(tid);
            if (state != null) {
                rejectRequests(state.getRequests());
            }
            tenantStates.remove(tid);
        }
    }

    /**
     * Blocks the calling thread until the sweep, stop, rule removal or tenant removal marks the
     * request processed. It returns the granted amount, which is null when the request was
     * rejected or stopped, and the skipped flag.
     */
    public AllocateResponse allocate(final AllocateRequest request) throws InterruptedException, BandwidthAllocationServiceException {
        try {
            final BandwidthAllocationRequest allocationRequest;
            synchronized (LOCK) {
                // A per-job rule that lists this target takes precedence over a global rule. With
                // no active or scheduled rule, the call returns skipped at once without queuing.
                final Long ruleIdentifier = getAppliedBandwidthRule(request.getTargetVid());

                if (ruleIdentifier == null) {
                    alerter.l7info("services.bandwidth.throttling.no.applied.rule", request.getRequestUuid());
                    return new AllocateResponse().setSkipped(true);
                }

                allocationRequest = new BandwidthAllocationRequest(request.getTargetVid(), ruleIdentifier, request.getRequestUuid(), request.getPriority(), request.getWeight());
                // Queued in the current tenant's request list; the next sweep for this tenant
                // picks it up.
                tenantStates.get().getRequests().add(allocationRequest);
            }
            alerter.l7info("services.bandwidth.throttling.bandwidth.allocate", request.getTargetVid(), request.getRequestUuid(), request.getWeight(), 30);

            // The wait happens outside LOCK, so the sweep can still take LOCK. The loop re-checks
            // the flag, because the processed flag is set before notify and a wakeup may be
            // spurious.
            synchronized (allocationRequest.getLOCK()) {
                while (!allocationRequest.isProcessed()) {
                    allocationRequest.getLOCK().wait();
                }
            }

            alerter.l7info("services.bandwidth.throttling.bandwidth.allocated", request.getTargetVid(), request.getRequestUuid(), allocationRequest.getBandwidthAllocated(), allocationRequest.isSkipped(), request.getWeight());

            return new AllocateResponse().setBandwidthAllocated(allocationRequest.getBandwidthAllocated()).setSkipped(allocationRequest.isSkipped());
        } catch (final InterruptedException t) {
            throw t;
        } catch (final Throwable t) {
            throw new BandwidthAllocationServiceException(t);
        }
    }

    /**
     * Returns a granted amount to its rule's available pool. An unknown or already released uuid
     * changes nothing and logs nothing.
     */
    public void deallocate(final String requestUuid) throws BandwidthAllocationServiceException {
        try {
            RuleAllocationInfo processedAllocationInfo = null;
            long deallocatedBandwidth = 0;
            synchronized (LOCK) {
                final BandwidthAllocationStateHolder state = tenantStates.get();

                // Scans every rule of the current tenant and stops at the first pool that has an
                // entry for this uuid.
                for (final RuleAllocationInfo allocationInfo : state.getAllocations().values()) {
                    final Long bandwidthAllocated = allocationInfo.getAllocations().get(requestUuid);
                    if (bandwidthAllocated == null) {
                        continue;
                    }
                    allocationInfo.getAllocations().remove(requestUuid);
                    allocationInfo.addAvailableBandwidth(bandwidthAllocated);
                    processedAllocationInfo = allocationInfo;
                    deallocatedBandwidth = bandwidthAllocated;
                    break;
                }
            }

            if (processedAllocationInfo != null) {
                alerter.l7info("services.bandwidth.throttling.bandwidth.deallocated", processedAllocationInfo.getRuleName(), requestUuid, deallocatedBandwidth);
            }
        } catch (final Throwable t) {
            throw new BandwidthAllocationServiceException(t);
        }
    }

    /**
     * Cancels a request that is still queued. A request that was already granted stays in its
     * rule's allocations and must be released with deallocate.
     */
    public void stop(final String requestUuid) throws BandwidthAllocationServiceException {
        try {
            BandwidthAllocationRequest removedRequest = null;
            synchronized (LOCK) {
                final BandwidthAllocationStateHolder state = tenantStates.get();
                final Iterator<BandwidthAllocationRequest> iterator = state.getRequests().iterator();
                while (iterator.hasNext()) {
                    final BandwidthAllocationRequest request = iterator.next();
                    if (!request.getRequestUuid().equals(requestUuid)) {
                        continue;
                    }
                    // The woken caller gets a null allocation. The skipped flag is left as it was,
                    // unlike rule removal, which sets it to true.
                    request.setBandwidthAllocated(null);
                    request.setProcessed(true);
                    wakeRequest(request);
                    iterator.remove();
                    removedRequest = request;
                    break;
                }
            }

            if (removedRequest != null) {
                alerter.l7info("services.bandwidth.throttling.bandwidth.stopped", removedRequest.getTargetVid(), removedRequest.getRequestUuid());
            }
        } catch (final Throwable t) {
            throw new BandwidthAllocationServiceException(t);
        }
    }

    /**
     * Periodic sweep. The whole pass over all tenants runs under LOCK, and each tenant runs in its
     * own context so tenantStates.get() returns that tenant's holder.
     */
    private void processRequests() {
        synchronized (LOCK) {
            tenantStates.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() {
                    processRequestsForTenant(tenantStates.get());
                    return null;
                }
            });
        }
    }

    /**
     * Groups the tenant's queued requests by rule and shares each rule's pool among its group. A
     * failure is logged so the other tenants in the sweep still run.
     */
    private void processRequestsForTenant(final BandwidthAllocationStateHolder state) {
        try {
            final List<BandwidthAllocationRequest> requests = state.getRequests();
            if (requests.isEmpty()) {
                return;
            }
            alerter.l7info("services.bandwidth.throttling.target.processing", requests.size());
            final Map<Long, List<BandwidthAllocationRequest>> ruleToRequests = new HashMap<>();
            // Groups requests by rule id. For example, requests r1 and r3 on rule 7 and r2 on rule
            // 9 give {7:[r1,r3], 9:[r2]}.
            for (final BandwidthAllocationRequest request : requests) {
                final Long ruleId = request.getRuleIdentifier();
                final List<BandwidthAllocationRequest> targetRequests = ruleToRequests.computeIfAbsent(ruleId, k -> new ArrayList<>());
                targetRequests.add(request);
            }

            final Map<Long, RuleAllocationInfo> allocations = state.getAllocations();

            for (final Long ruleId : ruleToRequests.keySet()) {
                final RuleAllocationInfo ruleAllocationInfo = allocations.get(ruleId);
                if (ruleAllocationInfo == null) {
                    alerter.l7info("services.bandwidth.throttling.rule.allocation.not.exist", ruleId);
                    rejectRequests(ruleToRequests.get(ruleId));
                    continue;
                }

                processRequestsForRule(ruleAllocationInfo, ruleToRequests.get(ruleId));
            }

            // Drops the requests that were granted or rejected. Requests left unserved because the
            // pool ran dry stay queued and are tried on the next tick.
            requests.removeIf(BandwidthAllocationRequest::isProcessed);

        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Shares the rule's available bandwidth in whole chunks. The first pass gives each request, in
     * priority order, weight × initialChunks / totalWeight chunks, but at least one. A round-robin
     * pass then hands out the leftover chunks. Only requests reached in the first pass are
     * granted, and their sum is subtracted from the pool.
     */
    private void processRequestsForRule(final RuleAllocationInfo ruleAllocationInfo, final List<BandwidthAllocationRequest> requests) {

        long availableBandwidthLimit = ruleAllocationInfo.getAvailableBandwidth();
        // A pool below one chunk grants nothing. The requests remain unprocessed and stay queued.
        if (availableBandwidthLimit < MBITPS_1) {
            return;
        }

        // Sorts this rule's group, not the tenant's queue, by the natural order of the priority
        // values.
        requests.sort(Comparator.comparing(BandwidthAllocationRequest::getPriority));

        final Map<String, Long> allocations = ruleAllocationInfo.getAllocations();

        final long chunkSize = MBITPS_1;
        // Both the chunk count and the per-request shares round down. For example, 5,500,000
        // available gives 5 chunks, and the remaining 500,000 stays in the pool.
        final long initialChunkCount = availableBandwidthLimit / MBITPS_1;
        long bandwidthAllocated = 0;
        final int totalWeight = getTotalWeight(requests);

        int loopIndex = 0;
        final List<BandwidthAllocationRequest> processingList = new ArrayList<>();

        // first pass: share the available chunks by weight, at least one chunk per request
        while (availableBandwidthLimit >= chunkSize && loopIndex < requests.size()) {
            final BandwidthAllocationRequest request = requests.get(loopIndex);

            // Worked example with 5 chunks and weights A=2, B=1: A gets 2*5/3=3 chunks and B gets
            // 1*5/3=1. That leaves 1 chunk, which round-robin gives to A, so A ends with 4,000,000
            // and B with 1,000,000.
            long chunksAllocated = request.getWeight().getValue() * initialChunkCount / totalWeight;
            if (chunksAllocated == 0) {
                chunksAllocated = 1;
            }
            // The at-least-one rule can use up the pool before the list ends. With 2 chunks and
            // three weight-1 requests, the first two get one each, and the third stays queued.
            chunksAllocated = Math.min(chunksAllocated, availableBandwidthLimit / chunkSize);

            final long requestAllocated = chunksAllocated * chunkSize;
            availableBandwidthLimit -= requestAllocated;

            processingList.add(request);

            allocations.put(request.getRequestUuid(), requestAllocated);
            request.setBandwidthAllocated(requestAllocated);

            loopIndex++;
        }

        // The round-robin pass only runs when the first pass granted something. It cycles over the
        // granted requests in priority order until less than a chunk remains.
        if (!processingList.isEmpty()) {
            // hand out the remaining chunks round-robin
            loopIndex = 0;
            while (availableBandwidthLimit >= chunkSize) {
                final BandwidthAllocationRequest request = processingList.get(loopIndex);
                final long requestAllocated = request.getBandwidthAllocated() + chunkSize;

                availableBandwidthLimit -= chunkSize;

                allocations.put(request.getRequestUuid(), requestAllocated);
                request.setBandwidthAllocated(requestAllocated);

                // Wraps back to the first granted request after the last one.
                if (loopIndex == processingList.size() - 1) {
                    loopIndex = 0;
                } else {
                    loopIndex++;
                }
            }

            for (final BandwidthAllocationRequest request : processingList) {
                bandwidthAllocated += request.getBandwidthAllocated();
                request.setProcessed(true);
            }
        }

        // Marks the pool as used by the total granted. wakeRequests then notifies only the
        // processed requests; requests that got nothing keep waiting.
        if (bandwidthAllocated > 0) {
            ruleAllocationInfo.addAvailableBandwidth(-bandwidthAllocated);
            alerter.l7info("services.bandwidth.throttling.target.processed", ruleAllocationInfo.getRuleName(), bandwidthAllocated, processingList.size());

            wakeRequests(requests);
        }
    }

    /**
     * Sums the weight values of all requests in the group, including any the first pass may not
     * reach.
     */
    private int getTotalWeight(final List<BandwidthAllocationRequest> requests) {
        int weight = 0;
        for (final BandwidthAllocationRequest request : requests) {
            weight += request.getWeight().getValue();
        }
        return weight;
    }

    /**
     * Marks every given request processed with a null allocation and wakes its caller. The skipped
     * flag is not set here.
     */
    private void rejectRequests(final List<BandwidthAllocationRequest> requests) {
        for (final BandwidthAllocationRequest request : requests) {
            request.setBandwidthAllocated(null);
            request.setProcessed(true);
        }
        wakeRequests(requests);
    }

    /**
     * Skips requests that are still unprocessed, so their callers keep waiting for a later sweep.
     */
    private void wakeRequests(final List<BandwidthAllocationRequest> requests) {
        for (final BandwidthAllocationRequest request : requests) {
            if (request.isProcessed()) {
                wakeRequest(request);
            }
        }
    }

    /**
     * notify, not notifyAll, is enough here because the lock object belongs to this request, which
     * has one blocked caller in allocate.
     */
    private void wakeRequest(final BandwidthAllocationRequest allocationRequest) {
        synchronized (allocationRequest.getLOCK()) {
            allocationRequest.getLOCK().notify();
        }
    }

    /**
     * Only rules that are active or on schedule count. A per-job rule matches only when its target
     * set contains the target. Any active or scheduled global rule matches every target.
     */
    private Long getAppliedBandwidthRule(final String targetVid) {
        final List<RuleAllocationInfo> perJobRules = new ArrayList<>();
        final List<RuleAllocationInfo> globalRules = new ArrayList<>();
        for (final RuleAllocationInfo ruleInfo : tenantStates.get().getAllocations().values()) {
            if (!ruleInfo.isActiveOrOnSchedule()) {
                continue;
            }
            if (ruleInfo.isGlobal()) {
                globalRules.add(ruleInfo);
                continue;
            }
            if (CollectionUtils.isNotNullAndNotEmpty(ruleInfo.getTargetVids()) && ruleInfo.getTargetVids().contains(targetVid)) {
                perJobRules.add(ruleInfo);
            }
        }

        // Among the matching rules, the one with the lowest bandwidth limit applies. For example,
        // per-job limits 5,000,000 and 2,000,000 pick the 2,000,000 rule, and global rules are
        // consulted only when no per-job rule matched.
        Long lowestRuleId = getLowestBandwidthRuleId(perJobRules);
        if (lowestRuleId != null) {
            return lowestRuleId;
        }

        lowestRuleId = getLowestBandwidthRuleId(globalRules);
        return lowestRuleId;
    }

    /**
     * Sorts the given list in place; returns null for an empty list.
     */
    private Long getLowestBandwidthRuleId(final List<RuleAllocationInfo> rules) {
        if (!rules.isEmpty()) {
            rules.sort(Comparator.comparing(RuleAllocationInfo::getBandwidthLimit));
            return rules.get(0).getRuleIdentifier();
        }
        return null;
    }

    /**
     * Updates the pool's metadata in place, so its per-request allocations are kept.
     */
    private void handleRuleUpdated(final BandwidthThrottlingRule rule) {
        try {
            final RuleAllocationInfo ruleAllocation = tenantStates.get().getAllocations().get(rule.getId());

            // A rule with no pool yet, for example one that was disabled when first seen, is
            // handled as a new rule.
            if (ruleAllocation == null) {
                handleRuleCreated(rule);
                return;
            }

            // Disabling a rule drops its pool and releases every request queued on it as skipped.
            if (BandwidthThrottlingRule.STATE.DISABLED.equals(rule.getState())) {
                handleRuleRemoved(rule);
            }

            gr.read(() -> {
                final BandwidthThrottlingRule ruleLocal = gr.reattach(rule);

                // The reattached rule is read inside gr.read so its fields and collections can be
                // loaded. The target set is copied into a new HashSet.
                ruleAllocation.setRuleIdentifier(ruleLocal.getId()) //
                    .setRuleName(ruleLocal.getName()) //
                    .setGlobal(BandwidthThrottlingRule.TYPE.GLOBAL.equals(ruleLocal.getType())) //
                    .setBandwidthLimit(ruleLocal.getBandwidthLimitInBytes());
                if (BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE.equals(ruleLocal.getState())) {
                    ruleAllocation.setSchedule(ruleLocal.getSchedule());
                } else {
                    ruleAllocation.setSchedule(null);
                }
                if (BandwidthThrottlingRule.TYPE.PERJOB.equals(ruleLocal.getType()) && CollectionUtils.isNotNullAndNotEmpty(ruleLocal.getTargetVids())) {
                    ruleAllocation.setTargetVids(new HashSet<>(ruleLocal.getTargetVids()));
                } else {
                    ruleAllocation.setTargetVids(Collections.emptySet());
                }
            });
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Builds a pool whose initial capacity is the rule's byte limit. Disabled rules get no pool. A
     * schedule is kept only while the rule waits on one, and targets are kept only for per-job
     * rules.
     */
    private void handleRuleCreated(final BandwidthThrottlingRule rule) {
        try {
            gr.read(() -> {
                final BandwidthThrottlingRule ruleLocal = gr.reattach(rule);

                // Returning from the read block skips the put below, so no pool exists for a
                // disabled rule.
                if (BandwidthThrottlingRule.STATE.DISABLED.equals(ruleLocal.getState())) {
                    return;
                }

                final RuleAllocationInfo ruleAllocation = new RuleAllocationInfo(ruleLocal.getBandwidthLimitInBytes()) //
                    .setRuleIdentifier(ruleLocal.getId()) //
                    .setRuleName(ruleLocal.getName()) //
                    .setGlobal(BandwidthThrottlingRule.TYPE.GLOBAL.equals(ruleLocal.getType()));

                if (BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE.equals(ruleLocal.getState())) {
                    ruleAllocation.setSchedule(ruleLocal.getSchedule());
                }

                if (BandwidthThrottlingRule.TYPE.PERJOB.equals(ruleLocal.getType()) && CollectionUtils.isNotNullAndNotEmpty(ruleLocal.getTargetVids())) {
                    ruleAllocation.setTargetVids(new HashSet<>(ruleLocal.getTargetVids()));
                }

                // put replaces any existing pool with the same id, which discards its recorded
                // allocations.
                tenantStates.get().getAllocations().put(ruleLocal.getId(), ruleAllocation);
            });
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Releases the rule's queued requests as skipped with a null allocation, then drops its pool.
     * Amounts already granted from that pool can no longer be returned through deallocate, because
     * its entries go with it.
     */
    private void handleRuleRemoved(final BandwidthThrottlingRule rule) {
        try {
            final BandwidthAllocationStateHolder state = tenantStates.get();
            final Long ruleId = rule.getId();

            final List<BandwidthAllocationRequest> requests = state.getRequests();
            final Iterator<BandwidthAllocationRequest> iterator = requests.iterator();
            while (iterator.hasNext()) {
                final BandwidthAllocationRequest allocationRequest = iterator.next();
                if (allocationRequest.getRuleIdentifier().equals(ruleId)) {
                    // The processed flag is set after skipped and the null allocation, so the
                    // woken caller sees both.
                    allocationRequest //
                        .setSkipped(true) //
                        .setBandwidthAllocated(null) //
                        .setProcessed(true);
                    wakeRequest(allocationRequest);
                    iterator.remove();
                }
            }
            // Removing an absent id is a no-op, so a second removal only logs.
            state.getAllocations().remove(ruleId);

            alerter.l7info("services.bandwidth.throttling.rule.allocation.removed", ruleId);
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Builds the dump under LOCK and writes it to the log after releasing LOCK. Tenants with no
     * queued requests and no pools are left out, and nothing is logged if all are empty.
     */
    private void runPeriodicStatisticsDump() {
        String dump = "";
        synchronized (LOCK) {

            final HashMap<String, BandwidthAllocationStateHolder> copy = tenantStates.getCopy();
            for (final String tid : copy.keySet()) {
                final BandwidthAllocationStateHolder state = copy.get(tid);
                final List<BandwidthAllocationRequest> requests = state.getRequests();
                final Map<Long, RuleAllocationInfo> allocations = state.getAllocations();

                if (requests.isEmpty() && allocations.isEmpty()) {
                    continue;
                }

                String requestDump = "";
                for (final BandwidthAllocationRequest request : requests) {
                    requestDump += "\r\n" + request;
                }
                if (!requestDump.isEmpty()) {
                    requestDump += "\r\n";
                }

                String allocationDump = "";
                for (final RuleAllocationInfo allocation : allocations.values()) {
                    allocationDump += "\r\n" + allocation;
                }

                // Each tenant adds one line with its id, the queue length, the requests and the
                // pools.
                dump += Lang.get("services.bandwidth.throttling.dump.line", tid, requests.size(), requestDump, allocationDump);
            }
        }

        if (!dump.isEmpty()) {
            alerter.l7info("services.bandwidth.throttling.dump", dump);
        }

    }
}
