/*
 * Moves a federated member's recovery points to other members and reports the outcome. run loads
 * the member, its federated repository and an optional single backup inside read transactions,
 * then takes an exclusive lock on the member and registers a ProgressListener under a fresh uuid,
 * so stop can reach the run from another thread. For each backup, migrateBackupObject takes a
 * backup lock and keeps a RepositoryMigrationContext that holds the excluded members, the retry
 * counters and the recovery points already copied. copy runs one plugin job per recovery point,
 * and record writes the result in one write transaction. removeRedundant runs only once every
 * point of the backup has been copied.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.core.call.MigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError6;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError7;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError8;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationError9;
import com.company.product.services.backup.core.event.backupmigration.BackupMigrationErrorCommon;
import com.company.product.services.backup.core.event.backupmigration.FederatedBackupMigrationRetryEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationFailedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationFinishedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationStartedEvent;
import com.company.product.services.backup.core.event.backupmigration.FederatedRepositoryMigrationStoppedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.call.DestroyBackupObjectSavepointResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.operation.CreateOrUpdateSavepointOperation;
import com.company.product.services.backup.repository.call.RunRepositoryMigrationResponse;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.dto.RepositoryMigrationContext;
import com.company.product.services.backup.repository.listener.BackupMigrationCustomStateListenerImpl;
import com.company.product.services.backup.repository.listener.BackupMigrationProgressListenerImpl;
import com.company.product.services.backup.repository.listener.MigrateEventParameters;
import com.company.product.services.backup.repository.listener.MigratePluginEventIntegration;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorService;
import com.company.product.services.job.run.processing.service.federated.SelectFederatedRepositoryResponse;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.federated.FederatedErrorHandingService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Migrates the backups of a locked member of a federated repository (or one backup of it) to the other members.
 * Each backup gets a target member from the member selector (the source member excluded); its recovery points on the
 * source member are copied there one by one, oldest first, through the plugin's backup copy job under the same backup
 * uuid. Each copy is recorded as a recovery point of the backup on the target member, and the source one is marked
 * FEDERATED_REDUNDANT; once all are copied the redundant ones are destroyed on the source member. A copy the target
 * fails with an error of the target member (as FederatedErrorHandingService tells from the plugin's notification) is tried
 * again on another member; any other failure ends the backup's migration, with the service's reason. The migration is followed by its started, finished, failed or stopped event
 * (the activity follows them) and reports why a backup could not be moved through the bm0xx events.
 */
@Service
public class MigrateFederatedRepositoryOperation extends AbstractRepositoryOperation {

    @Autowired
    private PluginService pluginService;

    /**
     * Passed together with alerter to PluginLogServiceImpl, which gives each plugin instance
     * created in pluginJobService its logging.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    @Lazy
    private FederatedRepositoryMemberSelectorService memberSelectorService;

    /**
     * Turns the plugin's copied recovery point into a Savepoint entity in record.
     */
    @Autowired
    private CreateOrUpdateSavepointOperation createOrUpdateSavepointOperation;

    /**
     * Turns the notifications the plugin raises during a copy into events (see eventListener).
     */
    @Autowired
    private MigratePluginEventIntegration migratePluginEventIntegration;

    /**
     * Given the last notification the plugin raised, this tells whether a failed copy is the
     * target member's fault and which reason key describes it.
     */
    @Autowired
    private FederatedErrorHandingService federatedErrorHandingService;

    /**
     * Carries the file indexing info of a source recovery point over to its copy in record.
     */
    @Autowired
    private FileIndexingService fileIndexingService;

    /** Running migrations by their uuid: stopping the listener stops the copy in progress. */
    private final Map<String, ProgressListener> running = new ConcurrentHashMap<>();

    /**
     * Migrates the request's member (or only its backup). Returns the outcome; a member that is not a federated
     * member, or that another migration holds, is refused with an exception.
     */
    public RunRepositoryMigrationResponse run(MigrateFederatedRepositoryRequest request) throws BackupServiceException {
        // The three locals are declared outside the try so that the lock, the events and the
        // finally block below can use them.
        BackupRepository member;
        BackupRepository federated;
        BackupObject only;
        try {
            // The member is reloaded by id, so the checks below use stored state rather than the
            // request's copy.
            member = read(() -> gr.get(BackupRepository.class, request.getBackupRepository().getId()));
            if (member == null || !member.isFederatedRepositoryMember()) {
                // When the member is missing, the message falls back to the name carried by the
                // request.
                throw new BackupServiceException(Lang.get("services.backup.repo.not.federated.member",
                        member == null ? request.getBackupRepository().getName() : member.getName()));
            }
            federated = read(() -> gr.get(BackupRepository.class, member.getFederatedRepositoryId()));
            // When the request names no backup, only stays null and every backup with recovery
            // points on the member is migrated.
            only = request.getBackupObject() == null ? null : read(() -> gr.get(BackupObject.class, request.getBackupObject().getId()));
        } catch (BackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
        // The uuid identifies this run: it is the key in running for stop, part of the lock
        // owner's name and part of every migration event.
        String uuid = UUID.randomUUID().toString();
        LockOwner owner = LockOwner.create("federated-migration-" + uuid);
        // The lock reason tells whether the whole member or a single backup is being migrated.
        LockContainer memberLock = lockService.lock(CollectionUtils.arl(LockRequest.exclusive(member, owner, false,
                only == null ? LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_MEMBER
                        : LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT)), null);
        // When the lock is refused, nothing has been registered or changed yet, so the exception
        // needs no cleanup; the message names the activity holding the lock.
        if (!memberLock.granted()) {
            throw new BackupServiceException(Lang.get("services.backup.federated.migrate.busy", member.getName(),
                    LockUtils.getBlockingActivity(memberLock, gr)));
        }
        ProgressListener progress = ProgressListener.createHighPrecision(null);
        // The listener is registered before any work starts so that stop(uuid) can reach it at
        // once; the finally block removes it.
        running.put(uuid, progress);
        // start measures the seconds reported in the end events and the elapsed time in retry
        // events.
        DateTime start = DatetimeUtils.getCurrentDatetime();
        try {
            // A single requested backup is migrated even when it has no recovery points on the
            // member; it then goes straight to the removal of redundant points.
            List<BackupObject> backups = only != null ? CollectionUtils.arl(only) : backupsOn(federated, member);
            alerter.eventInfo(EventConstants.SOURCE.BACKUP, new FederatedRepositoryMigrationStartedEvent(federated, member, only, uuid, backups.size())
                    .setFederatedRepositoryName(federated.getName()).setBackupRepositoryName(member.getName())
                    .setBackupObjectName(only == null ? null : only.getName())
                    .setInitiator(request.getInitiator()).setInitiatorUser(request.getInitiatorUser()));
            // The member shows MIGRATING for the whole run; the finally block sets it back to NONE
            // on every path.
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(member, StateInfo.STATUS.MIGRATING));
            // The result stays successful unless a backup fails or the run is stopped; with
            // several failures the last one is returned.
            RunRepositoryMigrationResponse result = RunRepositoryMigrationResponse.succeeded();
            for (BackupObject bo : backups) {
                RunRepositoryMigrationResponse response = migrateBackupObject(federated, member, bo, progress, request.getInitiatorUser(), start);
                alerter.l7info(Options.prefixedBy(member), "services.backup.repo.federated.member.migrate", bo.getName() + ": " + response);
                // A stop reported either by the backup's response or by the shared listener ends
                // the whole run, and the run is reported as stopped rather than failed.
                if (response.isStopped() || progress.isStopped()) {
                    result = RunRepositoryMigrationResponse.stopped();
                    break;
                }
                if (!response.isSuccess()) {
                    result = response;
                    // A failure that allows continuing leaves the loop running. For example, if
                    // backup A fails and B succeeds, the run still returns A's failure.
                    if (!response.isContinueToOtherBackups()) {
                        break;
                    }
                }
            }
            // The federated repository's backup state and statistics are refreshed after partial
            // or stopped runs too, but not when an exception escapes.
            backupObjectService.updateFederatedBackupObjectState(federated);
            repositoryService.updateFederatedRepositoryStats(federated);
            // Integer division truncates the elapsed time: 125,400 ms gives 125 seconds.
            int seconds = (int) ((DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis()) / 1000);
            if (result.isStopped()) {
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new FederatedRepositoryMigrationStoppedEvent(member, uuid, seconds));
            } else if (result.isFailed()) {
                alerter.eventError(EventConstants.SOURCE.BACKUP, new FederatedRepositoryMigrationFailedEvent(member, uuid, seconds));
            } else {
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new FederatedRepositoryMigrationFinishedEvent(member, uuid, seconds));
            }
            return result;
        } catch (Throwable t) {
            alerter.error(t);
            int seconds = (int) ((DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis()) / 1000);
            alerter.eventError(EventConstants.SOURCE.BACKUP, new FederatedRepositoryMigrationFailedEvent(member, uuid, seconds));
            throw t instanceof BackupServiceException e ? e : new BackupServiceException(t);
        } finally {
            // The cleanup order matters: the uuid is removed first so stop returns false, then the
            // state is reset, and the unlock comes last so the lock is released even if the reset
            // fails.
            running.remove(uuid);
            try {
                repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(member, StateInfo.STATUS.NONE));
            } catch (Throwable t) {
                // Errors from the reset are only logged so that they cannot skip the unlock below.
                alerter.error(t);
            }
            lockService.unlock(memberLock);
        }
    }

    /**
     * Stops the running migration of the uuid; false when it does not run (any more).
     */
    public boolean stop(String uuid) {
        // A null uuid, or one whose run has finished or never started, gives no listener and so
        // false.
        ProgressListener progress = uuid == null ? null : running.get(uuid);
        if (progress == null) {
            return false;
        }
        // The loops in migrateBackupObject check this listener before each target choice, and the
        // plugin job polls it through its stop listener.
        progress.stop(Lang.get("activity.stop.generic.reason"));
        return true;
    }

    /** The backups of the federated repository that have recovery points on the member. */
    private List<BackupObject> backupsOn(BackupRepository federated, BackupRepository member) throws Exception {
        List<BackupObject> result = new ArrayList<>();
        for (BackupObject bo : backupObjectService.getByRepository(federated)) {
            // A backup is included only if at least one of its points on the member is neither
            // pending removal nor marked redundant.
            if (!savepointsOn(bo, member).isEmpty()) {
                result.add(bo);
            }
        }
        return result;
    }

    /** Recovery points of the backup held by the member (oldest first), leaving out redundant and removed ones. */
    private List<Savepoint> savepointsOn(BackupObject bo, BackupRepository member) throws Exception {
        List<Savepoint> result = new ArrayList<>();
        for (Savepoint sp : backupObjectService.getSavepoints(bo)) {
            // A point counts as the member's by its actual repository id. A null check state
            // counts as not redundant, so points never checked are included.
            if (member.getId().equals(sp.getActualRepositoryId()) && !sp.isPendingRemoval()
                    && (sp.getCheckState() == null || !sp.getCheckState().isFederatedRedundantSavepoint())) {
                result.add(sp);
            }
        }
        return result;
    }

    /**
     * Migrates one backup's points off the member and returns success, stopped, or a failure whose
     * reason is one of the BM names or the copy's reason.
     */
    private RunRepositoryMigrationResponse migrateBackupObject(BackupRepository federated, BackupRepository member, BackupObject bo,
            ProgressListener progress, AccountInfo initiator, DateTime start) throws Exception {
        // The backup lock has its own owner, derived from the backup's uuid, apart from the member
        // lock held by run.
        LockContainer boLock = lockService.lock(CollectionUtils.arl(LockRequest.exclusive(bo, LockOwner.create("federated-migration-" + bo.getUuid()),
                false, LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT)), null);
        if (!boLock.granted()) {
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new BackupMigrationError9(member, bo, false, LockUtils.getBlockingActivity(boLock, gr)));
            // The reason is the enum constant's name; like the source check below, this failure is
            // created with true, while a failed target selection uses false.
            return RunRepositoryMigrationResponse.failed(true).setReason(RunRepositoryMigrationResponse.ERROR_TYPE.BM009.name());
        }
        try {
            // The source transporter is looked up and checked only once per backup.
            TransporterHost sourceTransporter = transporterOf(member);
            if (sourceTransporter == null || !sourceTransporter.isAccessible()) {
                alerter.alarmError(EventConstants.SOURCE.BACKUP, new BackupMigrationError6(member, bo));
                return RunRepositoryMigrationResponse.failed(true).setReason(RunRepositoryMigrationResponse.ERROR_TYPE.BM006.name());
            }
            // The context is created per backup. Excluding the member first keeps the selector
            // from offering the source as a target.
            RepositoryMigrationContext context = new RepositoryMigrationContext();
            context.addExcludedRepositoryId(member.getId());
            // The list is taken once; index keeps its value across target changes, so points
            // already copied are never copied again.
            List<Savepoint> toMove = savepointsOn(bo, member);
            // previous holds the uuid of the last point copied to the current target; null makes
            // the next copy a full one.
            String previous = null;
            int index = 0;
            while (index < toMove.size()) {
                if (progress.isStopped()) {
                    return RunRepositoryMigrationResponse.stopped();
                }
                // Each pass asks the selector again, with every member excluded so far.
                SelectFederatedRepositoryResponse selected = memberSelectorService.selectTargetRepositoryMember(federated, bo, null, true,
                        context.getExcludedRepositoryIds());
                if (!selected.isSuccess() || selected.getBackupRepository() == null) {
                    alerter.alarmError(EventConstants.SOURCE.BACKUP, new BackupMigrationError8(member, bo));
                    return RunRepositoryMigrationResponse.failed(false).setReason(RunRepositoryMigrationResponse.ERROR_TYPE.BM008.name());
                }
                BackupRepository target = selected.getBackupRepository();
                TransporterHost targetTransporter = transporterOf(target);
                // An unreachable target is excluded and another is chosen; index does not move, so
                // the same point is tried on the next member.
                if (targetTransporter == null || !targetTransporter.isAccessible()) {
                    alerter.alarmError(EventConstants.SOURCE.BACKUP, new BackupMigrationError7(target, bo));
                    context.addExcludedRepositoryId(target.getId());
                    continue;
                }
                // A fresh target starts with no retry type; a target-related failure below sets it
                // to FEDERATED before the next pass.
                context.setRetryType(RepositoryMigrationContext.RETRY_TYPE.NONE);
                // The inner loop resumes at the current index and keeps the chosen target until a
                // copy fails or no points remain.
                for (; index < toMove.size(); index++) {
                    Savepoint sp = toMove.get(index);
                    RunRepositoryMigrationResponse copied = copy(federated, member, target, sourceTransporter, targetTransporter, bo, sp,
                            previous, context, progress, initiator);
                    if (copied.isStopped()) {
                        return copied;
                    }
                    // A failure not related to the target, such as a source or plugin problem,
                    // ends this backup's migration with the copy's response.
                    if (!copied.isSuccess() && !copied.isRelatedToTargetRepository()) {
                        return copied;
                    }
                    if (!copied.isSuccess()) {
                        // the target failed: the rest goes to another member, starting a new chain there
                        alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new FederatedBackupMigrationRetryEvent(member,
                                (DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis()) / 1000, 0L, copied.getReason()));
                        // break leaves the loop before index++ runs, so the failed point is the
                        // first one tried on the next member. Resetting previous makes that copy a
                        // full one.
                        context.addExcludedRepositoryId(target.getId());
                        context.increaseRetryFederated();
                        context.setRetryType(RepositoryMigrationContext.RETRY_TYPE.FEDERATED);
                        previous = null;
                        break;
                    }
                    // copy added the recorded point last, so its uuid becomes the previous
                    // identifier of the next copy on this target.
                    previous = context.getMigratedSavepoint().get(context.getMigratedSavepoint().size() - 1).getUuid();
                    context.resetStateForBackupObject();
                }
            }
            // Only reached when every point is copied; on an early return the points already
            // marked redundant stay on the source until a later run.
            removeRedundant(bo, member);
            return RunRepositoryMigrationResponse.succeeded();
        } finally {
            lockService.unlock(boLock);
        }
    }

    /**
     * Copies one recovery point from the member to the target through the plugin's backup copy job and records it.
     */
    private RunRepositoryMigrationResponse copy(BackupRepository federated, BackupRepository member, BackupRepository target,
            TransporterHost sourceTransporter, TransporterHost targetTransporter, BackupObject bo, Savepoint sp, String previous,
            RepositoryMigrationContext context, ProgressListener progress, AccountInfo initiator) throws Exception {
        // Without an initiator the progress and state listeners run under
        // BasicAccountInfo.create().
        AccountInfo accountInfo = initiator != null ? initiator : BasicAccountInfo.create();
        // The job is built inside a read transaction because toPluginType reads and reattaches
        // entities through gr. Source and target use the same backup uuid and name, and the
        // metadata is passed as UTF-8 bytes or null.
        BackupCopyJob job = read(() -> new BackupCopyJob()
                .setName(Lang.get("activity.repository.migration.name", member.getName(), federated.getName()))
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(DatetimeUtils.getCurrentDatetime())
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, sourceTransporter))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, targetTransporter))
                .setSourceBackupDataStorage(PluginDtoHelperService.toPluginType(gr, gr.reattach(member), false))
                .setTargetBackupDataStorage(PluginDtoHelperService.toPluginType(gr, gr.reattach(target), false))
                .setSourceBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()))
                .setTargetBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()))
                .setSourceSavepointIdentifier(sp.getUuid())
                .setSourceSavepointMetadata(sp.getMetadata() == null ? null : sp.getMetadata().getBytes(StandardCharsets.UTF_8))
                .setPreviousTargetSavepointIdentifier(previous)
                .setFullBackup(previous == null || sp.getType() == Savepoint.TYPE.FULL));
        // Besides relaying progress, this listener keeps the plugin's last report, from which the
        // copied point is read below.
        BackupMigrationProgressListenerImpl progressListener = new BackupMigrationProgressListenerImpl(alerter, runAsService,
                member.getName(), target.getName(), accountInfo, progress);
        MigrateEventParameters parameters = new MigrateEventParameters(bo.getHvType(), sp, bo, InventoryTypeService.toVid(target),
                sourceTransporter, targetTransporter, EventConstants.ACTIVITY.BACKUP_COPY, target.getName());
        // the last notification the plugin raised tells whether the failure is the target member's
        NotificationService.ID[] raised = new NotificationService.ID[1];
        // The stop listener polls the shared progress, so stop() also reaches a job that is
        // already running.
        ExecuteJobRequest pluginRequest = new ExecuteJobRequest()
                .setJob(job)
                .setJobProgressListener(progressListener)
                .setCustomStateListener(new BackupMigrationCustomStateListenerImpl(alerter, runAsService, gr, target, sp, accountInfo, context))
                .setJobStopListener(progress::isStopped)
                .setJobEventListener(eventListener(parameters, accountInfo, raised));
        // Each copy creates a new plugin instance, chosen by the backup's hv type.
        JobService pluginJobService = pluginJobService(bo.getHvType());
        // The request and its job service are stored in the context before the job runs.
        context.setLastRunRequest(new RunDataCopyRequest().setPluginRequest(pluginRequest).setPluginJobService(pluginJobService));
        alerter.l7info(Options.prefixedBy(bo, sp), "services.backup.repo.federated.member.migrate",
                sp.getUuid() + " " + member.getName() + " -> " + target.getName());
        ExtendedCallResult result = pluginJobService.execute(pluginRequest);
        // A plugin-side stop is returned as stopped with no alarm and no retry counting.
        if (result != null && result.getResult() == CallResult.RESULT.STOPPED) {
            return RunRepositoryMigrationResponse.stopped();
        }
        // The copied point is the first savepoint of the backup in the final report, if that
        // report is a BackupFinishedJobStateInfo; any other report leaves it null.
        AbstractPluginSavepoint copied = progressListener.getLastReport() instanceof BackupFinishedJobStateInfo finished
                && finished.getBackupObject() != null && finished.getBackupObject().getSavepoints() != null
                && !finished.getBackupObject().getSavepoints().isEmpty() ? finished.getBackupObject().getSavepoints().get(0) : null;
        // An OK result still counts as a failure when no copied point can be found.
        if (result == null || result.getResult() != CallResult.RESULT.OK || copied == null) {
            // The reason comes from the reason info when there is one, else from the result value
            // as text, and is null when there is no result.
            String reason = result == null ? null : String.valueOf(result.getReasonInfo() == null ? result.getResult() : result.getReasonInfo().getReason());
            // A federated reason is only looked up when the plugin raised a notification; when one
            // is found, its text replaces the reason.
            I18nKey federatedReason = raised[0] == null ? null : federatedErrorHandingService.getFederatedRepositoryReason(raised[0], reason, target);
            if (federatedReason != null) {
                reason = Lang.getString(federatedReason);
            }
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new BackupMigrationErrorCommon(member, bo, reason));
            context.increaseRetry();
            // The target-related flag decides in migrateBackupObject whether the point is retried
            // on another member or the backup's migration ends.
            return RunRepositoryMigrationResponse.failed(result != null && result.canRetry()).setReason(reason).setFederatedRepositoryReason(federatedReason)
                    .setRelatedToTargetRepository(raised[0] != null && federatedErrorHandingService.isErrorRelatedToTargetRepository(raised[0]));
        }
        // record must run before the return, because migrateBackupObject reads the last migrated
        // point's uuid as soon as this returns.
        context.addMigratedSavepoint(record(federated, target, bo, sp, copied));
        return RunRepositoryMigrationResponse.succeeded();
    }

    /**
     * The copy becomes a recovery point of the backup on the target member; the source one is left redundant.
     */
    private Savepoint record(BackupRepository federated, BackupRepository target, BackupObject bo, Savepoint source,
            AbstractPluginSavepoint copied) throws Exception {
        // The new point, the redundant mark and the member list change together in one write
        // transaction, working on entities reloaded inside it.
        return gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                BackupObject local = gr.get(BackupObject.class, bo.getId());
                Savepoint original = gr.get(Savepoint.class, source.getId());
                Savepoint copy = createOrUpdateSavepointOperation.create(local, copied);
                // The copy is attached to the same backup, placed on the target member and tied to
                // the federated repository.
                copy.setBackupObjectSavepointId(local.getId());
                copy.setActualRepositoryId(target.getId());
                copy.setFederatedRepositoryId(federated.getId());
                // Description, protection, expiration and retention are copied from the source
                // point, so the copy keeps its lifetime rules.
                copy.setDescription(original.getDescription());
                copy.setProtectedPolicy(original.getProtectedPolicy());
                copy.setExpirationDate(original.getExpirationDate());
                copy.setUseJobRetention(original.getUseJobRetention());
                local.getSavepoints().add(copy);
                // Once marked, the source point is skipped by savepointsOn and collected by
                // removeRedundant.
                original.setCheckState(Savepoint.CHECK_STATE.FEDERATED_REDUNDANT);
                gr.save(original);
                // The target is added to the backup's members only if it is not there yet,
                // compared by id, so repeated copies add it once.
                if (local.getFederatedRepositoryMembers().stream().noneMatch(m -> m.getId().equals(target.getId()))) {
                    local.getFederatedRepositoryMembers().add(gr.get(BackupRepository.class, target.getId()));
                }
                gr.save(local);
                fileIndexingService.updateFileSystemIndexingInfo(original, copy);
                return (T) copy;
            }
        });
    }

    /**
     * Destroys the redundant recovery points of the backup on the member and removes those that are gone; those that
     * cannot be destroyed now stay redundant (no recovery point) until removed.
     */
    private void removeRedundant(BackupObject bo, BackupRepository member) throws Exception {
        // All redundant points of the backup on the member are collected, including points marked
        // by earlier runs.
        List<Savepoint> redundant = new ArrayList<>();
        for (Savepoint sp : backupObjectService.getSavepoints(bo)) {
            if (member.getId().equals(sp.getActualRepositoryId()) && sp.getCheckState() != null && sp.getCheckState().isFederatedRedundantSavepoint()) {
                redundant.add(sp);
            }
        }
        if (redundant.isEmpty()) {
            return;
        }
        DestroyBackupObjectSavepointResponse destroyed = backupDiscoveryService.destroyBackupObjectSavepoints(bo, redundant,
                BackupObject.REMOVE_ACTION.MANUALLY, null);
        // Points removed now and points already absent are both treated as gone; a null list
        // counts as empty.
        Set<Long> gone = new HashSet<>();
        if (destroyed.getActuallyRemovedSavepointIds() != null) {
            gone.addAll(destroyed.getActuallyRemovedSavepointIds());
        }
        if (destroyed.getAlreadyAbsentSavepointIds() != null) {
            gone.addAll(destroyed.getAlreadyAbsentSavepointIds());
        }
        // Only points that are gone leave the backup's collection; the others stay in it, still
        // marked redundant.
        gr.write(() -> {
            BackupObject local = gr.get(BackupObject.class, bo.getId());
            local.getSavepoints().removeIf(sp -> gone.contains(sp.getId()));
            gr.save(local);
        });
    }

    private TransporterHost transporterOf(BackupRepository br) throws Exception {
        // Both the repository and its host are reloaded in the read transaction; a repository
        // without a host gives null.
        return read(() -> {
            BackupRepository local = gr.get(BackupRepository.class, br.getId());
            return local.getTransporterHost() == null ? null : gr.get(TransporterHost.class, local.getTransporterHost().getId());
        });
    }

    private JobService pluginJobService(CommonConstants.HvType hvType) throws Exception {
        // The plugin type is matched by the enum name of the hv type; valueOf throws
        // IllegalArgumentException when no constant has that name.
        PluginConstants.PLUGIN_TYPE type = PluginConstants.PLUGIN_TYPE.valueOf(hvType.name());
        Plugin plugin = pluginService.createPluginInstance(type, new PluginLogServiceImpl(alerter, alerterDump));
        return plugin.getJobService();
    }

    /** Notifications the plugin raises while copying become bm0xx events through the migration event integration. */
    private PluginEventListener eventListener(MigrateEventParameters parameters, AccountInfo accountInfo, NotificationService.ID[] raised) {
        return new PluginEventListener() {
            @Override
            public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
                // The variant without an exception passes null and goes through the same path, so
                // it also records raised[0].
                return create(id, null, hints);
            }

            @Override
            public PluginEventHolder create(NotificationService.ID id, Exception exception, Hint... hints) {
                raised[0] = id;
                return migratePluginEventIntegration.createEvent(new CreateEventRequest().setId(id).setHints(hints).setException(exception)
                        .setAccountInfo(accountInfo).setPluginEventListener(this).setAlerter(alerter).setEventParameters(parameters));
            }

            @Override
            public void post(PluginEventHolder holder) {
                // Posting goes through the same integration, with the backup source and the run's
                // account and parameters.
                migratePluginEventIntegration.post(new PostEventRequest().setHolder(holder).setSource(EventConstants.SOURCE.BACKUP)
                        .setAlerter(alerter).setAccountInfo(accountInfo).setEventParameters(parameters));
            }
        };
    }

    /**
     * A lambda cannot implement ExecuteAndReturnClosure because its execute method is generic, so
     * this plain interface lets callers pass lambdas to read.
     */
    private interface Read<T> {
        T get() throws Exception;
    }

    /**
     * Runs the supplier in a read transaction; the cast to the caller's type is unchecked.
     */
    private <T> T read(Read<T> read) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <R> R execute() throws Exception {
                return (R) read.get();
            }
        });
    }
}
