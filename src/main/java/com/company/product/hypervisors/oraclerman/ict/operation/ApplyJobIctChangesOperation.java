/*
 * Applies inventory changes to Oracle RMAN backup and database-recovery jobs. For each job
 * container that is a policy container or an Oracle RMAN item, it gathers the databases that now
 * belong there and adds those not yet in the job as new source objects after the job's highest
 * position. Source items whose databases were not found under any processed container go to the
 * base class's moved-out handling, and the job is then saved. Other job types, site recovery
 * actions and the recovery, flash boot, failover, failback and replication-from-backup object
 * builders all raise FeatureNotSupportedException.
 */
package com.company.product.hypervisors.oraclerman.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("OracleRmanApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    @Autowired
    protected IctOperationUtilityService ictOperationUtilityService;

    @Autowired
    private OracleRmanDatabaseService oracleRmanDatabaseService;

    /**
     * Runs in one transaction that rolls back on any Throwable. Every failure, including the
     * unsupported-type exception below, reaches the caller wrapped in IctServiceException.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications)
            throws IctServiceException {
        try {
            // For the JOB_RUN reason nothing is applied and the job is left untouched.
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                return;
            }

            job = gr.reattach(job);
            List<? extends SourceContainer> sourceContainers = job.getContainers();
            List<? extends SourceObject> sourceObjects = job.getObjects();
            List<String> excludedVidList = job.getJobOptions().getExcludedVid();
            // Only BACKUP and RECOVERY_ORACLE_DATABASE are handled, and both go through one shared
            // path; any other type fails with FeatureNotSupportedException.
            switch (job.getType()) {
                case BACKUP:
                // do not break here
                case RECOVERY_ORACLE_DATABASE: {
                    handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList);
                    // A null or empty modifications list skips event handling, but the inventory
                    // movements applied above still stand.
                    if (modifications != null && !modifications.isEmpty()) {
                        handleModificationEvents(modifications);
                    }

                    break;
                }
                default: {
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Reconciles the job's source objects with current inventory. sourceVidSet starts as the vids
     * of all mapped source objects. Each database found under a processed container removes its
     * vid, whether it is added, already present or skipped, so the vids left afterwards belong to
     * items not found in any processed container.
     */
    private void handleInventoryItemsMovements(Identifiable sourceParent,
                                               List<? extends SourceContainer> sourceContainers, List<? extends SourceObject> sourceObjects,
                                               List<String> excludedVidList) throws Exception {
        // New objects are numbered after the highest position in use. With a maximum of 4, two
        // added databases get 5 and 6, because lastPosition only grows when an object is actually
        // added.
        int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
        Map<String, ? extends SourceObject> mappings =
                getSourceVidToSourceObjectMapping(sourceObjects, null);
        // This is a copy, so removing found vids leaves the mapping itself intact for the final
        // lookup.
        Set<String> sourceVidSet = new HashSet<>(mappings.keySet());

        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

        for (SourceContainer sourceContainer : sourceContainers) {
            TypeInfo sourceLuTypeInfo =
                    InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
            // Containers that are neither policy containers nor Oracle RMAN items are skipped
            // without looking up their contents.
            if (!isPolicyContainer(sourceContainer.getSourceVid()) &&
                    sourceLuTypeInfo.getHvType() != CommonConstants.HvType.ORACLERMAN) {
                continue;
            }

            Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());
            // An unresolved container vid is logged as an error and that container is skipped, so
            // no objects are added for it.
            if (sourceLu == null) {
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu",
                        new Object[]{sourceContainer.getSourceVid()});
                continue;
            }

            // Policy containers take their candidates from the parent's policy rule group. Other
            // containers list the databases of an Oracle RMAN database group, minus any excluded
            // vids.
            List<OracleRmanDatabase> candidateList;
            if (isPolicyContainer(sourceContainer.getSourceVid())) {
                candidateList = collectObjectsByPolicyRuleGroup(sourceParent);
            } else {
                candidateList = collectChildOracleDatabases(sourceLu, excludedVidList);
            }

            // The mapping built for this container decides whether a candidate is already in the
            // job; candidates found in it are left as they are.
            Map<String, ? extends SourceObject> currentLuSourceVidSet =
                    getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);

            for (OracleRmanDatabase database : candidateList) {
                String sourceVid = InventoryTypeService.toVid(database);
                // The vid is removed before any skip check. A database still listed under the
                // container is therefore never reported as moved out, even when it is inaccessible
                // or not added.
                sourceVidSet.remove(sourceVid);
                if (currentLuSourceVidSet.containsKey(sourceVid)) {
                    continue;
                }

                // Inaccessible databases are only logged, not added.
                if (!database.isAccessible()) {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{sourceParent}), "vmware.services.job.ict.cannot.add2",
                            new Object[]{database.getName(), sourceLu.getName()});
                    continue;
                }

                // The utility service can veto adding new items, and the candidate is then passed
                // over without a log entry.
                if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
                    continue;
                }

                int position = lastPosition + 1;
                // The job type is read from the job resolved through ictOperationUtilityService,
                // while the new object is attached to sourceParent.
                if (sourceParent instanceof Job) {
                    switch (job.getType()) {
                        case BACKUP:
                        case RECOVERY_ORACLE_DATABASE: {
                            // Only the parent, container, vid, position and database name are
                            // supplied. Every other builder argument is null or false.
                            SourceObject sourceObject =
                                    constructSourceObjectForVm(sourceParent, sourceContainer,
                                            sourceVid, position, database.getName(),
                                            null, null, null, null, null,
                                            null, null, false, null, null);
                            // A null result adds nothing and leaves lastPosition unchanged, so the
                            // next database is offered the same position.
                            if (sourceObject != null) {
                                addSourceObjectToParent(sourceParent, sourceObject);
                                lastPosition++;
                                alerter.l7info(logPrefixOptions, "services.ict.add.ict4",
                                        new Object[]{database.getName(), sourceVid,
                                                sourceLu.getName(),
                                                sourceContainer.getSourceVid()});

                                // The warning alarm describes the database with ACTIVITY.NONE and
                                // its own hypervisor type and vid.
                                alerter.alarmWarningLazy(EventConstants.SOURCE.ICT,
                                        new SourceItemAutoAddedToJobAlarm(job, database,
                                                eventRenderingService.describe(EventConstants.ACTIVITY.NONE,
                                                        database.getHvType(), InventoryTypeService.toVid(database))));
                            }

                            break;
                        }

                        default: {
                            throw new FeatureNotSupportedException();
                        }
                    }
                } else {
                    // always by Job, no other parent now
                    throw new FeatureNotSupportedException();
                }
            }
        }

        // Hands what CollectionUtils.collect builds from the full mapping and the leftover vids to
        // the moved-out handling. It then saves and flushes the parent within the same
        // transaction.
        handleVmMovedOutOfSlu(job, CollectionUtils.collect(mappings, sourceVidSet));
        gr.saveAndFlush(sourceParent);
    }

    /**
     * Only an OracleRmanDatabaseGroup yields databases; any other parent gives an immutable empty
     * list. Excluded vids are filtered out in place from the service's list, and removeIf needs a
     * modifiable list. The emptiness guard skips removeIf when either list is empty, and
     * excludedVidList must not be null for groups. Failures are wrapped in IctServiceException.
     */
    private List<OracleRmanDatabase> collectChildOracleDatabases(Identifiable parent,
                                                                 List<String> excludedVidList)
            throws IctServiceException {
        try {
            List<OracleRmanDatabase> databaseList;
            if (parent instanceof OracleRmanDatabaseGroup) {
                OracleRmanDatabaseGroup group = (OracleRmanDatabaseGroup) parent;
                databaseList = oracleRmanDatabaseService.getByDatabaseGroup(group);
                if (!excludedVidList.isEmpty() && !databaseList.isEmpty()) {
                    databaseList.removeIf(database -> (excludedVidList.contains(InventoryTypeService.toVid(database))));
                }
            } else {
                databaseList = Collections.emptyList();

            }

            return databaseList;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Site recovery actions are rejected outright for Oracle databases, before any job or
     * modification is looked at.
     */
    @Override
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason,
                                        List<IctModificationItem> modifications) throws IctServiceException {
        throw new FeatureNotSupportedException("Site Recovery for Oracle database is not implemented");
    }

    /**
     * This builder and each one after it throws FeatureNotSupportedException. The base class's
     * recovery, flash boot, failover, failback and replication-from-backup paths are therefore
     * unavailable for this type.
     */
    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent,
                                                            SourceContainer sourceContainer, String sourceVid,
                                                            int lastPosition, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Oracle database is not implemented");
    }

    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent,
                                                             SourceContainer sourceContainer, String sourceVid,
                                                             int lastPosition, String targetName, BackupObject bo) {
        throw new FeatureNotSupportedException("Flash boot is not supported for Oracle database");
    }

    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent,
                                                            SourceContainer sourceContainer, String sourceVid,
                                                            int lastPosition, String targetName, VirtualMachine vm) {
        throw new FeatureNotSupportedException("Failover is not supported for Oracle database");
    }

    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent,
                                                            SourceContainer sourceContainer, String sourceVid,
                                                            int lastPosition, String targetName, VirtualMachine vm) {
        throw new FeatureNotSupportedException("Failback is not supported for Oracle database");
    }

    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent,
                                                                         SourceContainer sourceContainer, String sourceVid, int lastPosition, String targetName,
                                                                         BackupObject bo) {
        throw new FeatureNotSupportedException("Replication from backup is not supported for Oracle database");
    }
}
