/*
 * Finds savepoints whose expiration has passed and works out, for each backup object, which of
 * them may really be deleted. It then has the processing integration for the object's hypervisor
 * type remove them. run guards each tenant with a lock, so a concurrent run for the same tenant
 * only logs busy and returns. prepareMapSavepointRemoval reads the expired savepoints, loads their
 * backup objects and applies the retention rules in getSavepointsToRemove to build a map from
 * backup object to removable savepoints. removeExpiredSavepoints groups that map by repository and
 * hands each group to a fixed thread pool, where the objects of one group are handled one after
 * another.
 */
package com.company.product.services.savepoint.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.operation.RemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.savepoint.util.RetentionPolicy;
import com.company.product.services.savepoint.util.SurvivorsCounter;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.LogDump;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Operation that removes expired savepoints from the database and from the repository storage.
 */

@Component
@Scope("prototype")


public class KillExpiredSavepointsOperation {

    /**
     * Caps how many items summarize renders into one info log line. The full lists reach
     * alerterDump only when its debug level is on. With 250 items, the first 100 are rendered and
     * the suffix "(first 100 of 250; ...)" is appended.
     */
    private static final int LOG_SUMMARY_LIMIT = 100;

    /**
     * Used both for the read closure that builds the removal map and for the BackupObject list and
     * get queries.
     */
    @Autowired 
    private GenericResolver gr;

    /**
     * Main log for progress, failure and summary messages, each given by an i18n key plus
     * arguments.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Used only to test its debug level and to receive the complete lists in chunks.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Supplies the SavepointProcessingIntegration, keyed by hypervisor type, that performs the
     * actual removal.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Source of all savepoints of one backup object, expired or not, that the retention rules look
     * at.
     */
    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Provides chain lookup and the last valid or corrupted full savepoint used by the
     * job-blocking rule.
     */
    @Autowired
    private SavepointService savepointService;

    /**
     * Queries the savepoints that expired before the cutoff; these are the starting candidates.
     */
    @Autowired
    private SavepointDao savepointDao;

    /**
     * Answers once per run whether savepoints of backup objects used by a job may be removed.
     */
    @Autowired
    private BackupService backupService;

    /**
     * Gives the repository's own clock for repositories that support immutable object lock.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Its canRemove check reports blocking items and an owning job for a single savepoint.
     */
    @Autowired
    private RemoveBackupObjectSavepointOperation removeBackupObjectSavepointOperation;

    /**
     * Read for the pool size and for the switch that stops removal after the current backup
     * object.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Static, so it is shared by every prototype instance; initialValue supplies a ReentrantLock
     * for each tenant, and runs of different tenants do not block each other.
     */
    private static final TenantLocal<Lock> REMOVAL_SAVEPOINTS_CLEANUP_LOCK = new TenantLocal<Lock>() {
        @Override
        protected Lock initialValue() {
            return new ReentrantLock();
        }
    };

    /**
     * Entry point; it never throws, because every failure of the removal is caught and logged
     * here.
     */
    public void run(){
        // The same instant serves as the expiration cutoff and as the tag on the starts, busy,
        // failed and finished messages, so these lines can be matched to one run.
        DateTime currentDateTime = new DateTime();

        alerter.l7info("services.savepoint.expired.remove.process.starts", new Object[] { currentDateTime });
        // tryLock does not wait: if another thread of the same tenant holds the lock, this call
        // only logs busy. The finally block that unlocks belongs to the else branch alone, so it
        // never unlocks a lock this call did not take.
        if(!REMOVAL_SAVEPOINTS_CLEANUP_LOCK.get().tryLock()) {
            alerter.l7info("services.savepoint.expired.remove.process.busy", new Object[] { currentDateTime });
        }else {
            try {
                removeExpiredSavepoints(currentDateTime);
            }catch (Throwable t) {
                alerter.l7info("services.savepoint.expired.remove.process.failed", new Object[] { currentDateTime, Utils.getLogDescription(t) });
            }finally {
                alerter.l7info("services.savepoint.expired.remove.process.finished", new Object[] { currentDateTime });
                // Unlocking in finally matters: a lock left held after a failure would make every
                // later run of this tenant log busy. A ReentrantLock must be released by the
                // thread that locked it, and here both steps happen on the same thread.
                REMOVAL_SAVEPOINTS_CLEANUP_LOCK.get().unlock();
            }
        }
    }

    /**
     * expirationDatetime is the run's start time. It is the cutoff for the DAO query and the
     * default cutoff for retention.
     */
    private void removeExpiredSavepoints(DateTime expirationDatetime) throws Exception {
        Map<BackupObject,List<Savepoint>> savepointMap = prepareMapSavepointRemoval(expirationDatetime);
        // Stops before any pool is created when nothing expired, when no expired savepoint has a
        // backup object id, or when every candidate object kept all its savepoints.
        if (savepointMap == null || savepointMap.isEmpty()) return;
        List<BackupObject> candidates = new ArrayList<>(savepointMap.keySet());
        alerter.l7info("services.savepoint.expired.remove.process.start", new Object[] { expirationDatetime, candidates.size() });

        // BackupObjects grouped by repository UUID (or repository id, or NULL_REPO when there is no repository),
        // so that the BackupObjects of one repository are processed by a single task
        Map<String, List<BackupObject>> byRepo = candidates.stream()
            .filter(Objects::nonNull)
            .collect(Collectors.groupingBy(bo -> {
                // Use the repository UUID when available, otherwise the repository id or a fixed key when there is no repository
                if (bo.getRepository() != null && bo.getRepository().getUuid() != null) {
                    // Objects that share a repository UUID share one task, so their removals run
                    // one after another.
                    return bo.getRepository().getUuid();
                } else {
                    // Without a UUID, the repository id is the key, for example "42" for id 42. An
                    // object with no repository falls into the "NULL_REPO" group.
                    return String.valueOf(bo.getRepository() != null ? bo.getRepository().getId() : "NULL_REPO");
                }
            }));
        
        // The pool size comes from the setting. Because each repository group is one task, at most
        // that many repositories are processed at once, and the objects of one repository never
        // run in parallel.
        ExecutorService pool = Executors.newFixedThreadPool(settingsService.getIntegerValue("system.repository.remove.backups.recoverypoints.threads"));
        List<Future<?>> futures = new ArrayList<>();
        // The tenant identifier is read here on the calling thread and passed into each task's
        // runAsSystemNoException call, since the tasks run on pool threads.
        String tid = MultitenancyInfoService.getTenantIdentifier();
        
        // Each repository is submitted as its own task to the pool.
        for (Map.Entry<String, List<BackupObject>> entry : byRepo.entrySet()) {
            List<BackupObject> repoBos = entry.getValue();
            // The lambda returns the closure's result, so submit takes it as a Callable. The task
            // walks its repository's objects in the order groupingBy collected them.
            futures.add(pool.submit(() -> new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    for (BackupObject target : repoBos) {
                        List<Savepoint> sps = savepointMap.get(target);
                        if (sps == null || sps.isEmpty()) continue;
                        // processOneBackupObject catches its own errors, so one failing object
                        // does not end the loop for the rest of its repository.
                        processOneBackupObject(expirationDatetime, target, sps);
                        // The setting is read after each object, so turning removal off during a
                        // run stops every task after the object it is on. Removals already done
                        // stay done.
                        if (shouldStopAfterCurrentTarget(expirationDatetime)) break;
                    }
                    return null;
                }
            }.runAsSystemNoException(tid)));
        }

        try {
            // Waits for the futures in submission order. A failure thrown out of get (an execution
            // error or an interrupt) is logged, and the wait moves on to the next future, so one
            // bad repository does not hide the others.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (Throwable t) {
                    alerter.l7info("services.savepoint.expired.remove.process.bo.failed", new Object[] { expirationDatetime, Utils.getLogDescription(t) });
                }
            }
        } finally {
            // shutdown accepts no new tasks but lets running ones finish. Because the wait loop
            // above has already drained every future, the threads end soon after.
            pool.shutdown();
        }
    }

    /**
     * Removes the selected savepoints of one object and logs the outcome; any Throwable becomes a
     * bo.failed log line instead of escaping to the task loop.
     */
    private void processOneBackupObject(DateTime expirationDatetime, BackupObject target, List<Savepoint> sps) {
        try {
            alerter.l7info(Options.prefixedBy(target),"services.savepoint.expired.remove.process.bo.start", 
                new Object[] { expirationDatetime, summarize(sps, Savepoint::toString2) });
            
            // The integration is looked up by the object's hypervisor type. If no integration
            // exists for that type, the failure surfaces in the catch below as a bo.failed
            // message.
            SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(target.getHvType());
            // The returned strings describe what the integration actually removed, which can be
            // fewer than the savepoints it was given.
            Collection<String> removedSavepointList = integration.removeSavepoints(target, sps, BackupObject.REMOVE_ACTION.SCHEDULE_RETENTION);
            
            // A null or empty result is logged as not removed, listing the savepoints that were
            // requested.
            if(CollectionUtils.isNotNullAndNotEmpty(removedSavepointList)) {
                alerter.l7info(Options.prefixedBy(target),"services.savepoint.expired.remove.process.bo.removed", 
                    new Object[] { expirationDatetime, removedSavepointList.size(), summarize(removedSavepointList, String::valueOf) });
            } else {
                alerter.l7info(Options.prefixedBy(target),"services.savepoint.expired.remove.process.bo.not.removed",
                    new Object[] { expirationDatetime, summarize(sps, Savepoint::toString2) });
            }
        } catch (Throwable t) {
            alerter.l7info(Options.prefixedBy(target),"services.savepoint.expired.remove.process.bo.failed", 
                new Object[] { expirationDatetime, Utils.getLogDescription(t) });
        }
    }

    /**
     * Package-private and re-read on every call. The setting defaults to false, meaning keep
     * going; true logs the stop and returns true.
     */
    boolean shouldStopAfterCurrentTarget(DateTime expirationDatetime) {
        if (!settingsService.getBooleanValue("system.repository.disable.expired.savepoint.background.removal", false)) {
            return false;
        }
        alerter.l7info("services.savepoint.expired.remove.process.stopped.by.setting", new Object[] { expirationDatetime });
        return true;
    }

    /**
     * Returns "[]" for null or empty input. limit comes before map, so render runs at most
     * LOG_SUMMARY_LIMIT times, even for very large collections.
     */
    private static <T> String summarize(Collection<T> items, Function<T, String> render) {
        if (items == null || items.isEmpty()) return "[]";
        String joined = CollectionUtils.toString(items.stream().limit(LOG_SUMMARY_LIMIT).map(render).collect(Collectors.toList()));
        return items.size() > LOG_SUMMARY_LIMIT
            ? joined + " (first " + LOG_SUMMARY_LIMIT + " of " + items.size() + "; raise the Dump logger to debug for all)"
            : joined;
    }

    /**
     * A null builder means debug mode was off when getSavepointsToRemove started, so nothing is
     * recorded.
     */
    private static void appendSurvivor(StringBuilder logBuilder, Savepoint savepoint, Object policy) {
        if (logBuilder == null) return;
        logBuilder.append("{ ").append(savepoint.toString2()).append(" => ").append(policy).append(" }");
    }


    /**
     * The whole selection runs inside gr.readAndReturn. Its untyped result is cast back to the map
     * that the closure returns.
     */
    private Map<BackupObject, List<Savepoint>> prepareMapSavepointRemoval(DateTime expirationDatetime) throws Exception {

        return (Map<BackupObject, List<Savepoint>>) gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                // startTime times the whole preparation, and stepStartTime is reset before each
                // step to time that step alone.
                DateTime startTime = DateTime.now();
                DateTime stepStartTime = DateTime.now();

                StringBuilder logBuilder = new StringBuilder();
                // Read once, so all three dumps in this preparation follow the same decision.
                boolean dumpDebug = LogDump.isDebugEnabled(alerterDump);
                
                // These savepoints are only candidates. Whether one is really removed depends on
                // every savepoint of its backup object, which getSavepointsToRemove loads again.
                List<Savepoint> expiredSavepoints = savepointDao.getExpiredSavepointsOlderThan(expirationDatetime);
                if (expiredSavepoints.isEmpty()) {
                    alerter.l7info("services.savepoint.expired.remove.process.none", new Object[] { expirationDatetime });
                    return (T) Collections.emptyMap();
                }

                logBuilder.append(Lang.get("services.savepoint.expired.remove.process.sp.list",
                    new Object[] { expiredSavepoints.size(), summarize(expiredSavepoints, Savepoint::toString2), RenderingUtils.prettySeconds(stepStartTime, DateTime.now()) }));
                
                if (dumpDebug) {
                    LogDump.debugInChunks(alerterDump, "Expired recovery points", expiredSavepoints.stream().map(Savepoint::toString2).collect(Collectors.toList()));
                }

                // Reduces the candidates to distinct backup object ids and drops savepoints
                // without one. Savepoints on objects 7, 7, 9 and null give [7, 9].
                List<Long> boIdList = expiredSavepoints.stream()
                    .map(Savepoint::getBackupObjectSavepointId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .collect(Collectors.toList());

                if (boIdList.isEmpty()) {
                    alerter.l7info("services.savepoint.expired.remove.process.no.bo.found", new Object[0]);
                    return (T) Collections.emptyMap();
                }
                
                stepStartTime = DateTime.now();
                // Load the BackupObjects owning the expired savepoints
                List<BackupObject> backupObjects = getBackupObjectsByIdList(boIdList);
                logBuilder.append(Lang.get("services.savepoint.expired.remove.process.bo.list",
                    new Object[] { backupObjects.size(), summarize(backupObjects, BackupObject::toString), RenderingUtils.prettySeconds(stepStartTime, DateTime.now()) }));

                if (dumpDebug) {
                    LogDump.debugInChunks(alerterDump, "Backup objects with expired recovery points", backupObjects);
                }
                
                // Whether savepoints of BackupObjects used by a job may be removed
                boolean canRemoveBoUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();

                Map<BackupObject, List<Savepoint>> removalMap = new HashMap<>();
                Map<String, List<String>> logRemovalMap = new HashMap<>();

                stepStartTime = DateTime.now();
                
                for (BackupObject bo : backupObjects) {
                    // An object with no repository, or whose repository is not ready for use, is
                    // skipped entirely; its expired savepoints wait for a later run.
                    if (bo.getRepository() == null || bo.getRepository().isNotReadyForUse()) {
                        continue;
                    }
                    
                    // When the repository supports immutable object lock, the repository's own
                    // time becomes the cutoff for this object. Both the retention and the
                    // immutability checks then compare against that clock instead of the run's
                    // time.
                    DateTime repositoryTime = bo.getRepository().isImmutableObjectLockSupported() ? backupRepositoryService.getRepositoryTime(bo.getRepository()) : expirationDatetime;
                    
                    // The map holds all savepoints of the object, not just the expired ones,
                    // because chains and survivors are decided over its whole history.
                    Map<DateTime, Savepoint> spMap = getMapSavepointByBackupObject(bo);
                    if(spMap == null) {
                        continue; 
                    }
                    // getSavepointsToRemove removes the survivors from spMap; what it returns is
                    // what is left.
                    List<Savepoint> removeSpList = getSavepointsToRemove(spMap, canRemoveBoUsedByJob, repositoryTime);
                    if (!removeSpList.isEmpty()) {
                        // Only objects with at least one removable savepoint become keys, which
                        // keeps the map empty when everything is retained.
                        removalMap.put(bo, removeSpList);
                        if (dumpDebug) {
                            // Filled only in debug mode, since it exists only for the dump below.
                            logRemovalMap.put(bo.toString(),removeSpList.stream().map(Savepoint::toString2).collect(Collectors.toList()));
                        }
                    }
                }
                
                logBuilder.append(Lang.get("services.savepoint.expired.remove.process.will.remove",
                        new Object[] { removalMap.size(), summarize(removalMap.keySet(), BackupObject::toString), RenderingUtils.prettySeconds(stepStartTime, DateTime.now()) }));
                
                if (dumpDebug) {
                    List<String> lines = new ArrayList<>();
                    logRemovalMap.forEach((boName, spList) -> spList.forEach(sp -> lines.add(boName + " -> " + sp)));
                    LogDump.debugInChunks(alerterDump, "Recovery points selected for removal", lines);
                }
                
                // The builder already holds the three step summaries appended above when control
                // reaches here.
                if(!logBuilder.isEmpty()) {
                    alerter.l7info("services.savepoint.expired.remove.process.prepared", new Object[]{expirationDatetime,  RenderingUtils.prettySeconds(startTime, DateTime.now()),
                            canRemoveBoUsedByJob, logBuilder.toString()
                    });
                }

                // An unordered HashMap; the order of its keys later sets the order of the objects
                // within each repository group.
                return (T) removalMap;
            
            }
        });
    }

    /**
     * Splits the ids into IN-filters of 2000 each, so that no single query gets an oversized list.
     * 4500 ids become the slices 0 to 1999, 2000 to 3999 and 4000 to 4499.
     */
    private List<BackupObject> getBackupObjectsByIdList(List<Long> boIdList) {
        int BATCH_SIZE = 2000;
        List<BackupObject> backupObjects = new ArrayList<>();
        for (int i = 0; i < boIdList.size(); i = i + BATCH_SIZE) {
            List<Long> batchList = boIdList.subList(i, Math.min(i + BATCH_SIZE, boIdList.size()));

            List<FilterCriterion> filterCriterionList = new ArrayList<>();
            filterCriterionList.add(FilterCriterion.create("id", FilterCriterion.TYPE.IN, batchList));
            filterCriterionList.add(FilterCriterion.create(FilterCriterion.alias("repository","id"), FilterCriterion.TYPE.NOT_NULL));
            Filter filter = Filter.create().setCriteria(filterCriterionList);

            backupObjects.addAll(gr.getList(BackupObject.class, filter).getList());
        }
        return backupObjects;
    }

    /**
     * The creation time serves as the savepoint's id in all later steps, so savepoints with the
     * same creation time have to collapse into one entry.
     */
    private Map<DateTime, Savepoint> getMapSavepointByBackupObject(BackupObject bo) throws BackupObjectServiceException{

        Map<DateTime,Savepoint> spMap = new HashMap<>();

        List<Savepoint> savepoints = backupObjectService.getSavepoints(bo);
        
        // sort by created then expiration and we will take the first one on the list 
        savepoints = savepoints.stream().sorted(Comparator.comparing(Savepoint::getCreated)
                .thenComparing(Savepoint::getExpirationDate, Comparator.nullsLast(Comparator.naturalOrder()))).toList();
        
        // Place each Savepoint in the map based on its creation date, 
        // skipping any savepoints that share the exact same timestamp as an earlier item to ensure uniqueness.
        for(Savepoint s : savepoints) {
            // After sorting by creation and then by expiration with nulls last, the first
            // savepoint at a timestamp wins. Of two with the same creation time, the one with the
            // earlier expiration is kept, and one with no expiration wins only if it is alone.
            if (!spMap.containsKey(s.getCreated())){
                spMap.put(s.getCreated(), s);
            }
        }
        
        return spMap;
    }

    /**
     * Decides the survivors of one backup object and returns the rest for removal. It mutates
     * spMap, whose keys are creation times used as ids. expirationDatetime here may be the
     * repository time rather than the run's time.
     */
    private List<Savepoint> getSavepointsToRemove(Map<DateTime, Savepoint> spMap, boolean canRemoveBoByUsedJob, DateTime expirationDatetime) {
        
        // Without incremental savepoints, each savepoint that is neither retained nor immutable is removed.
        // With incremental savepoints, a retained savepoint keeps the full savepoint of its chain:
        // 1- If all the incremental savepoints of the chain are expired, only the full savepoint is kept,
        //    when it is still protected or when BackupObjects used by a job cannot be removed.
        // 2- Otherwise the full savepoint and the incrementals up to the last retained one are kept.
        
        boolean hasIncrementalSavepointType = false;
        // A single INCREMENTAL savepoint switches the whole object to chain handling.
        for (Savepoint sp : spMap.values()) {
            if (sp.getType().equals(Savepoint.TYPE.INCREMENTAL)) {
                hasIncrementalSavepointType = true;
                break;
            }
        }

        // Ascending creation order; it drives the main loop, the chain lookup and the last-chain
        // test.
        List<DateTime> spCreatedList = new ArrayList<>(spMap.keySet());
        Collections.sort(spCreatedList);

        // survivors records each keep decision with its policy, and unique gives the set of kept
        // creation times. blockedSps holds the savepoints whose job check failed or reported
        // blocking items. boOwnedByJob becomes true once any check reports an owning job.
        SurvivorsCounter survivors = new SurvivorsCounter();
        Set<DateTime> blockedSps = new HashSet<>();
        boolean boOwnedByJob = false;
        
        // The per-savepoint explanation is built only in debug mode; appendSurvivor ignores the
        // null builder otherwise.
        StringBuilder logBuilder = GlobalSettingsService.isDebugMode() ? new StringBuilder() : null;

        Set<DateTime> processed = new java.util.HashSet<>();

        for (int i = 0; i < spCreatedList.size(); i++) {
            DateTime spId = spCreatedList.get(i);
            // Savepoints already kept through an earlier chain decision are skipped, including
            // their job check below.
            if (processed.contains(spId)) {
                continue;
            }
            Savepoint savepoint = spMap.get(spId);
            List<DateTime> chain = Collections.emptyList();
            if (hasIncrementalSavepointType) {
                // The code below takes chain index 0 as the full savepoint and later indexes as
                // its incrementals.
                chain = savepointService.getSavepointChain(spId, spMap, spCreatedList);
            }

            boolean isProtected = isRetained(savepoint, expirationDatetime);
            // Process the chain
            if (isProtected ) {
                // If the savepoint is protected we proceed to the incremental processing to save the chain
                if (hasIncrementalSavepointType) {
                    DateTime fullSpId = chain.get(0);
                    Savepoint fullSp = spMap.get(fullSpId);
                    
                    boolean allIncExpired = areAllIncrementalsExpired(chain, spMap, expirationDatetime);
                    boolean hasIncrementals = chain.size() > 1;
                    boolean hasFull = fullSp != null;
                    // fullProtected is true when the full is not expired, has no expiration date,
                    // or is KEEP_FOREVER.
                    boolean fullExpired = fullSp.isSavepointExpired(expirationDatetime);
                    boolean fullNoExpiration = fullSp.getExpirationDate() == null;
                    boolean fullKeepForever = fullSp.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.KEEP_FOREVER;
                    boolean fullPolicyProtected = fullNoExpiration || fullKeepForever;
                    boolean fullProtected = !fullExpired || fullPolicyProtected;
                    
                    // When the chain has incrementals and none of them is retained, at most the
                    // full survives, under KeepOnlyFullSavePoint. The incrementals stay in spMap
                    // and are removed.
                    if (hasIncrementals && allIncExpired) {
                        if (fullProtected) {
                            survivors.add(RetentionPolicy.KeepOnlyFullSavePoint, fullSpId);
                            appendSurvivor(logBuilder, fullSp, RetentionPolicy.KeepOnlyFullSavePoint);
                            processed.add(fullSpId);
                        } else if (!canRemoveBoByUsedJob && fullExpired && !fullPolicyProtected) {
                            // The full savepoint is expired, but BackupObjects used by a job cannot be removed:
                            // keep the full savepoint
                            survivors.add(RetentionPolicy.KeepOnlyFullSavePoint, fullSpId);
                            appendSurvivor(logBuilder, fullSp, RetentionPolicy.KeepOnlyFullSavePoint);
                            processed.add(fullSpId);
                        }
                    } else if (hasFull) {
                        // Chain is protected (at least one incremental is not expired or has KEEP_FOREVER)
                        // Preserve the Full Savepoint to make the remaining incrementals restorable
                        survivors.add(RetentionPolicy.ProtectedSavePoint, fullSpId);
                        processed.add(fullSpId);
                        appendSurvivor(logBuilder, fullSp, RetentionPolicy.ProtectedSavePoint);
                        
                        if (hasIncrementals) {
                            // Identify the last protected (non-expired or KEEP_FOREVER) incremental by index
                            int lastProtectedIdx = findLastProtectedIncrementalIndex(chain, spMap, expirationDatetime);
                            for (int j = 1; j <= lastProtectedIdx; j++) {
                                DateTime incId = chain.get(j);
                                Savepoint incSp = spMap.get(incId);
                                if (!processed.contains(incId)) {
                                    survivors.add(RetentionPolicy.ProtectedSavePoint, incId);
                                    processed.add(incId);
                                    appendSurvivor(logBuilder, incSp, RetentionPolicy.ProtectedSavePoint);
                                }
                            }
                        }
                    } else {
                        // Invalid chain (no full): keep the protected savepoint to preserve information
                        survivors.add(RetentionPolicy.ProtectedSavePoint, spId);
                        processed.add(spId);
                        appendSurvivor(logBuilder, savepoint, RetentionPolicy.ProtectedSavePoint);
                    }
                } else {
                    // Not an incremental savepoint, preserve the savepoint
                    survivors.add(RetentionPolicy.ProtectedSavePoint, spId);
                    processed.add(spId);
                    appendSurvivor(logBuilder, savepoint, RetentionPolicy.ProtectedSavePoint);
                }
            } else {
                 // Savepoint is not protected, check for immutable expiration
                 if (savepoint.getImmutableExpired() != null && savepoint.getImmutableExpired().isAfter(expirationDatetime)) {
                     survivors.add(RetentionPolicy.KeepImmutableCount, spId);
                     processed.add(spId);
                     appendSurvivor(logBuilder, savepoint, RetentionPolicy.KeepImmutableCount);
                 }
            }

            // Check other constraints
            if (!canRemoveBoByUsedJob) {
                // The backup object is loaded anew for each checked savepoint through the
                // savepoint's backup object id.
                BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
                try {
                    OperationCheckResponse response = removeBackupObjectSavepointOperation.canRemove(bo, savepoint);
                    boolean hasBlockingItems = response.getBlockingItems() != null && !response.getBlockingItems().isEmpty();
                    // Sticky over the loop: one savepoint reporting an owning job marks the whole
                    // object for the batch check at the end.
                    boOwnedByJob = boOwnedByJob || response.getOwningJob() != null;
                    if (hasBlockingItems) {
                        blockedSps.add(spId);
                    }
                    if (hasBlockingItems) {
                        // For a blocked savepoint in a chain not yet fully kept: if every chain
                        // member is unretained, only the full of the newest chain is kept;
                        // otherwise the whole chain is kept under UsedByOtherJob.
                        if (hasIncrementalSavepointType) {
                            boolean allProcessed = processed.containsAll(chain);
                            if (!allProcessed) {
                                // Check if expired and isLast
                                boolean chainFullyExpired = isChainFullyExpired(chain, spMap, expirationDatetime);
                                if (chainFullyExpired) {
                                    // A fully expired chain followed by a later FULL savepoint is
                                    // left for removal even though it is blocked.
                                    boolean isLastChain = isLastChain(chain, spCreatedList, spMap);
                                    if (isLastChain) {
                                        DateTime fullId = chain.get(0);
                                        Savepoint fullSp = spMap.get(fullId);
                                        survivors.add(RetentionPolicy.UsedByOtherJob, fullId);
                                        processed.add(fullId);
                                        appendSurvivor(logBuilder, fullSp, RetentionPolicy.UsedByOtherJob);
                                    }
                                } else {
                                    keepAllChain(chain, survivors, RetentionPolicy.UsedByOtherJob, spMap, logBuilder);
                                    processed.addAll(chain);
                                }
                            }
                        } else {
                            // Without chains, a blocked savepoint is kept on its own unless an
                            // earlier rule already kept it.
                            if (!processed.contains(spId)) {
                                survivors.add(RetentionPolicy.UsedByOtherJob, spId);
                                processed.add(spId);
                                appendSurvivor(logBuilder, savepoint, RetentionPolicy.UsedByOtherJob);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // treat the savepoint as blocked
                    blockedSps.add(spId);
                }
            }
        }
        // batchDates are the savepoints about to be removed. If there are any and the object has
        // an owning job or one of them is blocked, the set must still leave a full savepoint. The
        // last valid full among all is kept unless a valid full already survives; failing that,
        // the last full in CORRUPTED state, under the same condition.
        if(!canRemoveBoByUsedJob) {
            List<Savepoint> orderedSps = new ArrayList<>();
            for(DateTime spId : spCreatedList){
                orderedSps.add(spMap.get(spId));
            }

            Set<DateTime> survivorDates = survivors.unique();
            Set<DateTime> batchDates = new java.util.HashSet<>(spMap.keySet());
            batchDates.removeAll(survivorDates);

            boolean batchBlocked = !batchDates.isEmpty() &&
                    (boOwnedByJob || batchDates.stream().anyMatch(blockedSps::contains));
            if(batchBlocked){
                List<Savepoint> survivingSps = orderedSps.stream().filter(sp -> survivorDates.contains(sp.getCreated())).toList();
                Savepoint keeper = null;
                // For example, with F1 and F2 as valid fulls, only an incremental surviving, and
                // F2 blocked, the keeper is whatever getLastFullValidSavepoint returns for the
                // whole ordered list.
                if (savepointService.getLastFullValidSavepoint(orderedSps) != null) {
                    if (savepointService.getLastFullValidSavepoint(survivingSps) == null) {
                        keeper = savepointService.getLastFullValidSavepoint(orderedSps);
                    }
                } else if (savepointService.getLastFullInvalidSavepoint(orderedSps, Savepoint.CHECK_STATE.CORRUPTED) != null) {
                    if (savepointService.getLastFullInvalidSavepoint(survivingSps, Savepoint.CHECK_STATE.CORRUPTED) == null) {
                        keeper = savepointService.getLastFullInvalidSavepoint(orderedSps, Savepoint.CHECK_STATE.CORRUPTED);
                    }
                }
                if (keeper != null) {
                    survivors.add(RetentionPolicy.UsedByOtherJob, keeper.getCreated());
                    appendSurvivor(logBuilder, keeper, RetentionPolicy.UsedByOtherJob);
                }
            }
        }
        
        // One message lists every keep decision with its policy, and only in debug mode.
        if(logBuilder!=null && !logBuilder.isEmpty()) {
            alerter.l7info("services.savepoint.expired.remove.process.sp.protected", new Object[]{expirationDatetime,logBuilder.toString()}); 
        }
        
        // The survivors are removed from the caller's map. The caller passes a map built just for
        // this call, so the mutation stays local to one object.
        survivors.unique().forEach(spMap::remove);
        return new ArrayList<>(spMap.values());
    }
    
    /**
     * Records every chain member under the same policy; each one is also explained in the debug
     * log.
     */
    private void keepAllChain( List<DateTime> chain, SurvivorsCounter survivors,RetentionPolicy policy,Map<DateTime, Savepoint> spMap, StringBuilder logBuilder) {
    	
    	survivors.addAll(policy, chain);
    	for (DateTime dt : chain) {
    		Savepoint sp = spMap.get(dt);
    		appendSurvivor(logBuilder, sp, policy);
    	}
    }
    
    /**
     * True when no FULL savepoint was created after the chain's last member; false for an empty
     * chain or when its last member is not in the list. For sorted [F1, I1, F2, I2], the chain
     * [F1, I1] gives false and [F2, I2] gives true.
     */
    private boolean isLastChain(List<DateTime> chain,List<DateTime> spCreatedList,Map<DateTime, Savepoint> spMap) {
    	
        if (chain == null || chain.isEmpty()) {
            return false;
        }
        
        DateTime lastId = chain.get(chain.size() - 1);
        int chainEndIndex = spCreatedList.indexOf(lastId);
        if (chainEndIndex < 0) {
            return false;
        }
        
        for (int k = chainEndIndex + 1; k < spCreatedList.size(); k++) {
            Savepoint ahead = spMap.get(spCreatedList.get(k));
            if (ahead != null && ahead.getType() == Savepoint.TYPE.FULL) {
                return false;
            }
        }
        
        return true;
    	
    	
    }

    /**
     * Scans the whole chain, so the last retained incremental wins, even when expired ones sit
     * between retained ones. It returns 0, the full's own index, when none is retained.
     */
    private int findLastProtectedIncrementalIndex(List<DateTime> chain, Map<DateTime, Savepoint> spMap, DateTime expirationDatetime) {
        // Position in `chain` of the last protected incremental (0-based index).
        int lastProtectedIdx = 0;
        for (int j = 1; j < chain.size(); j++) {
            Savepoint incSp = spMap.get(chain.get(j));
            if (isRetained(incSp, expirationDatetime)) {
                lastProtectedIdx = j;
            }
        }
        return lastProtectedIdx;
    }

    /**
     * Should this savepoint be preserved? A savepoint is retained if it is
     * not expired or, independently, it carries the KEEP_FOREVER policy.
     */
    private static boolean isRetained(Savepoint savepoint, DateTime expirationDatetime) {
        return !savepoint.isSavepointExpired(expirationDatetime)
            || savepoint.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.KEEP_FOREVER;
    }

    /**
     * Checks if all incremental savepoints in the chain are expired.
     * If a savepoint is retained
     * the chain is treated as protected (not fully expired).
     */
    private boolean areAllIncrementalsExpired(List<DateTime> chain, Map<DateTime, Savepoint> spMap, DateTime expirationDatetime) {
        // Starting at 1 skips the full. For a chain holding only the full this returns true, which
        // is why the caller also checks hasIncrementals.
        for (int j = 1; j < chain.size(); j++) {
            Savepoint incSp = spMap.get(chain.get(j));
            if (isRetained(incSp, expirationDatetime)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if all savepoints in the chain are expired, using the same retention
     * definition as areAllIncrementalsExpired(): a savepoint that is not expired,
     * or has KEEP_FOREVER, is retained and keeps the chain alive.
     */
    private boolean isChainFullyExpired(List<DateTime> chain, Map<DateTime, Savepoint> spMap, DateTime expirationDatetime) {
        // An empty chain counts as fully expired, and creation times missing from spMap are
        // ignored instead of keeping the chain alive.
        if (chain == null || chain.isEmpty()) {
            return true;
        }
        for (DateTime dt : chain) {
            Savepoint sp = spMap.get(dt);
            if (sp == null) {
                continue;
            }
            if (isRetained(sp, expirationDatetime)) {
                return false;
            }
        }
        return true;
    }
}
