/*
 * Removes savepoints whose removal state is REMOVED but which still exist, one backup object at a
 * time. run guards each pass with a ReentrantLock held in a TenantLocal. getRemovalMap reads the
 * REMOVED savepoints, drops the locked ones and groups the rest by backup object id.
 * removeNonDestroyedSavepoints then loads the matching backup objects that have a repository and
 * hands each group to the SavepointProcessingIntegration for that object's hypervisor type. A
 * failure for one backup object is logged and does not stop the others.
 */
package com.company.product.services.savepoint.core.operations;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class KillNonDestroyedSavepointsOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private LockService lockService;

    @Autowired
    private SavepointDao savepointDao;

    /**
     * TenantLocal starts each value as a new ReentrantLock; run only ever calls tryLock on it, so
     * overlapping passes never wait for one another.
     */
    private final TenantLocal<ReentrantLock> REMOVAL_NON_DESTROYED_SAVEPOINTS_CLEANUP_LOCK = new TenantLocal<ReentrantLock>() {
        @Override
        protected ReentrantLock initialValue() {
            return new ReentrantLock();
        }
    };

    public void run() {
        alerter.l7info("services.savepoint.nondestroyed.remove.process.starts");
        ReentrantLock lock = REMOVAL_NON_DESTROYED_SAVEPOINTS_CLEANUP_LOCK.get();
        // tryLock does not wait: a caller arriving while a pass runs logs the busy message and
        // returns, and because this return comes before the try block, the finally never unlocks a
        // lock this caller does not hold.
        if (!lock.tryLock()) {
            // if lock is busy no need to start second process
            alerter.l7info("services.savepoint.nondestroyed.remove.process.busy");
            return;
        }
        try {
            removeNonDestroyedSavepoints();
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            alerter.l7info("services.savepoint.nondestroyed.remove.process.finished");
            lock.unlock();
        }
    }

    /**
     * Removes Savepoints marked as {@code Savepoint.REMOVAL_STATE.REMOVED}: for each BO tries to remove its SPs and logs it.
     * If an exception occurs, the BO is skipped and its SPs are left for the next run.
     *
     * @see SavepointProcessingIntegration#removeSavepoints(Identifiable, List, BackupObject.REMOVE_ACTION)
     */
    protected void removeNonDestroyedSavepoints() throws Exception {
        Map<Long, List<Savepoint>> savepointMap = prepareMapSavepointRemoval();
        // The map is also empty when every REMOVED savepoint was locked, since getRemovalMap drops
        // locked ones before grouping.
        if (savepointMap == null || savepointMap.isEmpty()) return;

        List<Long> boIdList = new ArrayList<>(savepointMap.keySet());
        // Ids with no backup object, or whose object has no repository, are filtered out here;
        // their savepoints stay REMOVED and are read again by a later pass.
        List<BackupObject> backupObjects = getBackupObjects(boIdList);
        if (CollectionUtils.isNullOrEmpty(backupObjects)) return;

        alerter.l7info("services.savepoint.nondestroyed.remove.process.bo.list", CollectionUtils.toString(backupObjects));
        alerter.l7info("services.savepoint.nondestroyed.remove.process.start", backupObjects.size());
        for (BackupObject target : backupObjects) {
            // sps is not null here because every loaded backup object was queried by an id taken
            // from the map's keys.
            List<Savepoint> sps = savepointMap.get(target.getId());
            try {
                alerter.l7info(Options.prefixedBy(target), "services.savepoint.nondestroyed.remove.process.bo.start", CollectionUtils.toString(sps.stream().map(Savepoint::toString2).collect(Collectors.toList())));
                // The integration is picked by the backup object's hypervisor type; any Throwable
                // in this block, including one from the lookup, is logged as failed for this
                // object only, and the loop goes on.
                SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(target.getHvType());
                // The returned uuids decide which log message follows: a null or empty collection
                // counts as nothing removed.
                Collection<String> removedSavepointList = integration.removeSavepoints(target, sps, BackupObject.REMOVE_ACTION.REMOVE_PENDING_REMOVAL);

                if (CollectionUtils.isNotNullAndNotEmpty(removedSavepointList)) {
                    alerter.l7info(Options.prefixedBy(target), "services.savepoint.nondestroyed.remove.process.bo.removed", CollectionUtils.toString(removedSavepointList));
                } else
                    alerter.l7info(Options.prefixedBy(target), "services.savepoint.nondestroyed.remove.process.bo.not.removed", CollectionUtils.toString(sps.stream().map(Savepoint::toString2).collect(Collectors.toList())));
            } catch (Throwable t) {
                alerter.l7info(Options.prefixedBy(target), "services.savepoint.nondestroyed.remove.process.bo.failed", Utils.getLogDescription(t));
            }
        }
    }

    private Map<Long, List<Savepoint>> prepareMapSavepointRemoval() throws Exception {
        // getRemovalMap runs inside an ExecuteAndReturnClosure passed to gr.readAndReturn; the
        // unchecked cast hands its map back through the generic execute method.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) getRemovalMap();
            }
        });
    }

    /**
     * Lookup Savepoints by state {@code Savepoint.REMOVAL_STATE.REMOVED}. Check locks and return {@code Map<Id, List<Savepoint>>}
     * collected for each Id in list.
     *
     * @return Map for removal (keys are BO Ids, Values are list of linked SPs to remove).
     */
    protected Map<Long, List<Savepoint>> getRemovalMap() {
        // get all non destroyed savepoints.
        List<Savepoint> nonDestroyedSavepoints = savepointDao.getSavepointsByRemovalState(Savepoint.REMOVAL_STATE.REMOVED);
        if (CollectionUtils.isNullOrEmpty(nonDestroyedSavepoints)) {
            alerter.l7info("services.savepoint.nondestroyed.remove.process.none");
            return Collections.emptyMap();
        }

        // isLocked returns the subset currently locked; removeIf drops them by contains, so they
        // are neither grouped nor removed in this pass and are read again by a later one if still
        // REMOVED.
        List<? extends Identifiable> lockedSavepoints = lockService.isLocked(nonDestroyedSavepoints);
        if (!lockedSavepoints.isEmpty()) {
            alerter.l7info("services.savepoint.nondestroyed.remove.process.locked.skip", CollectionUtils.toString(lockedSavepoints.stream().map(it -> ((Savepoint) it).toString2()).collect(Collectors.toList())));
            nonDestroyedSavepoints.removeIf(lockedSavepoints::contains);
        }

        alerter.l7info("services.savepoint.nondestroyed.remove.process.sp.list", CollectionUtils.toString(nonDestroyedSavepoints.stream().map(Savepoint::toString2).collect(Collectors.toList())));

        // Savepoints with a null backup object id are dropped here and never reach removal. The
        // list holds one id per savepoint, so an object with three savepoints appears three times.
        List<Long> boIdList = nonDestroyedSavepoints.stream().
                filter(s -> !Objects.isNull(s.getBackupObjectSavepointId())).
                map(Savepoint::getBackupObjectSavepointId).
                toList();

        Map<Long, List<Savepoint>> removalMap = new HashMap<>();
        // logRemovalMap mirrors removalMap with string keys and toString2 values and feeds only
        // the log line below.
        Map<String, List<String>> logRemovalMap = new HashMap<>();
        // For a repeated id the filter runs again and put replaces the entry with an equal list,
        // so the map keeps one key per object; savepoints A and B of object 7 give boIdList [7, 7]
        // and removalMap {7=[A, B]}.
        for (Long boId : boIdList) {
            List<Savepoint> removeSpList = nonDestroyedSavepoints.stream().filter(sp -> boId.equals(sp.getBackupObjectSavepointId())).collect(Collectors.toList());
            if (CollectionUtils.isNullOrEmpty(removeSpList)) continue;
            removalMap.put(boId, removeSpList);
            logRemovalMap.put(boId.toString(), removeSpList.stream().map(Savepoint::toString2).collect(Collectors.toList()));
        }

        alerter.l7info("services.savepoint.nondestroyed.remove.process.will.remove", logRemovalMap.toString());
        return removalMap;
    }

    private List<BackupObject> getBackupObjects(List<Long> boIdList) {
        List<FilterCriterion> filterCriterionList = new ArrayList<>();
        // The first criterion limits the result to the collected ids; the second keeps only
        // objects whose repository id is not null.
        filterCriterionList.add(FilterCriterion.create("id", FilterCriterion.TYPE.IN, boIdList));
        filterCriterionList.add(FilterCriterion.create(FilterCriterion.alias("repository", "id"), FilterCriterion.TYPE.NOT_NULL));

        Filter filter = Filter.create().setCriteria(filterCriterionList);
        return gr.getList(BackupObject.class, filter).getList();
    }
}
