/*
 * Runs and configures the self-backup. The state of the current run is one SelfBackupState object
 * replaced under stateLock. updateState is where that state changes, and for backups it also opens
 * or closes a SelfBackupExecution. Settings are one SelfBackupOptions row plus SelfBackupTarget
 * rows; applySettings rewrites both and then re-registers the scheduled task. Within this class,
 * startBackupSystem, the scheduled task and checkAndRunSelfBackup all go through
 * runAndApplyRetention. That method judges a run by the state left after the operation returns.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.selfbackup.core.call.ApplyRetentionPolicyRequest;
import com.company.product.services.selfbackup.core.call.ApplySettingsRequest;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.core.model.SelfBackupTarget;
import com.company.product.services.selfbackup.core.operation.ApplyRetentionPolicyOperation;
import com.company.product.services.selfbackup.core.operation.RunBackupSystemOperation;
import com.company.product.services.selfbackup.execution.SelfBackupExecutionService;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The self-backup: an export of the program's configuration copied (optionally encrypted) into
 * the chosen repositories, with a retention of the last N copies. Keeps the state of the running
 * backup or restore (one at a time), records each run as a SelfBackupExecution, and reads the
 * options and targets stored in the database.
 */
@Service
public class SelfBackupService {

    /**
     * The id of the scheduled self-backup task (one per tenant).
     */
    private static final String SCHEDULED_SELF_BACKUP_UUID = "5C0E2A7F3B1D4E6A9F8C7B6A5D4E3F21";

    /**
     * stateLock guards state. state is only replaced inside this lock and only copied out inside
     * it, so readers never see a half-built object.
     */
    private final Object stateLock = new Object();
    private SelfBackupState state = new SelfBackupState();

    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterSelfBackup")
    private Alerter alerter;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private SelfBackupExecutionService selfBackupExecutionService;
    @Autowired
    @Lazy
    private RunBackupSystemOperation runBackupSystemOperation;
    @Autowired
    @Lazy
    private ApplyRetentionPolicyOperation applyRetentionPolicyOperation;

    /**
     * A snapshot of the state; later changes do not show in it.
     */
    public SelfBackupState getStateCopy() {
        synchronized (stateLock) {
            return state.copy();
        }
    }

    /**
     * Records a change of the self-backup's state; a run starting (RUNNING) or ending (any other
     * state) is recorded as an execution.
     */
    public void updateState(SelfBackupState.STATE newState, SelfBackupState.MODE mode, String failureReason, ProgressListener pl) {
        SelfBackupState.STATE previous;
        synchronized (stateLock) {
            // previous is read under the same lock as the replacement, so the execution
            // bookkeeping below compares against the exact state this call replaced.
            previous = state.getState();
            // A fresh object replaces the old one. The progress listener passed in is taken only
            // for RUNNING; any other state keeps the old listener. For example, RUNNING with A
            // followed by SUCCEEDED with B leaves A.
            state = new SelfBackupState()
                    .setState(newState)
                    .setMode(mode)
                    .setFailureReason(failureReason)
                    .setProgressListener(newState == SelfBackupState.STATE.RUNNING ? pl : state.getProgressListener())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
        }
        // Only BACKUP mode records executions; other modes only change the state.
        if (mode != SelfBackupState.MODE.BACKUP) {
            return;
        }
        try {
            // An execution starts only on the step into RUNNING, so repeated RUNNING updates add
            // none. It ends only on the step out of RUNNING. A change between two other states
            // records nothing.
            if (newState == SelfBackupState.STATE.RUNNING && previous != SelfBackupState.STATE.RUNNING) {
                selfBackupExecutionService.createExecution();
            } else if (newState != SelfBackupState.STATE.RUNNING && previous == SelfBackupState.STATE.RUNNING) {
                selfBackupExecutionService.finishExecution(toExecutionState(newState));
            }
        } catch (Throwable t) {
            // Bookkeeping failures are reported, but the new state stays in place.
            alerter.error(t);
        }
    }

    private static SelfBackupExecution.STATE toExecutionState(SelfBackupState.STATE state) {
        // SUCCEEDED and STOPPED keep their meaning; every other state is recorded as FAILED.
        switch (state) {
            case SUCCEEDED:
                return SelfBackupExecution.STATE.SUCCEEDED;
            case STOPPED:
                return SelfBackupExecution.STATE.STOPPED;
            default:
                return SelfBackupExecution.STATE.FAILED;
        }
    }

    /**
     * The stored options (there is one row); defaults (all repositories, keep 5, not encrypted)
     * until they are first saved.
     */
    public SelfBackupOptions getSelfBackupOptions() throws SelfBackupServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    List<SelfBackupOptions> all = gr.getAll(SelfBackupOptions.class);
                    // The first stored row is used. The defaults below are built fresh on each
                    // call and are never saved here.
                    if (!all.isEmpty()) {
                        return (T) all.get(0);
                    }
                    return (T) new SelfBackupOptions().setAllRepositories(true).setRetention(5).setSchedule("");
                }
            });
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * The stored settings in the form they are applied.
     */
    public ApplySettingsRequest getSettings() throws SelfBackupServiceException {
        try {
            SelfBackupOptions options = getSelfBackupOptions();
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // Null flags become false and a null retention becomes 0. Repository ids come
                    // from every stored target, whatever allRepositories says.
                    return (T) new ApplySettingsRequest().setAllRepositories(Boolean.TRUE.equals(options.getAllRepositories()))
                            .setSchedule(options.getSchedule()).setRetention(options.getRetention() == null ? 0 : options.getRetention())
                            .setEncryptionPasswordId(options.getEncryptionPasswordId())
                            .setIncludeFileIndexingData(Boolean.TRUE.equals(options.getIncludeFileIndexingData()))
                            .setRepositoryIds(gr.getAll(SelfBackupTarget.class).stream().map(t -> t.getRepository().getId())
                                    .collect(Collectors.toList()));
                }
            });
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Saves the options (the one row) and the chosen target repositories, then takes up the schedule.
     */
    public void applySettings(ApplySettingsRequest request) throws SelfBackupServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            gr.write(() -> {
                List<SelfBackupOptions> all = gr.getAll(SelfBackupOptions.class);
                // Reuses the first row, or creates the row when none exists.
                SelfBackupOptions options = all.isEmpty() ? new SelfBackupOptions() : all.get(0);
                // A null schedule is stored as the empty string.
                gr.save(options.setAllRepositories(request.isAllRepositories())
                        .setSchedule(request.getSchedule() == null ? "" : request.getSchedule())
                        .setRetention(request.getRetention()).setEncryptionPasswordId(request.getEncryptionPasswordId())
                        .setIncludeFileIndexingData(request.isIncludeFileIndexingData()).setUpdated(now));
                // All targets are deleted on every save and recreated only for a chosen list.
                // Switching to all repositories therefore leaves no targets stored.
                gr.remove(gr.getAll(SelfBackupTarget.class));
                if (!request.isAllRepositories() && request.getRepositoryIds() != null) {
                    for (BackupRepository br : gr.get(BackupRepository.class, request.getRepositoryIds())) {
                        gr.save(new SelfBackupTarget().setRepository(br).setDestroyBackupsOnRemove(false).setAdded(now).setUpdated(now));
                    }
                }
            });
            // Scheduling reads the options again after the write. A scheduling error is still
            // thrown as SelfBackupServiceException, after the settings were written.
            startScheduling();
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * Queues the self-backup on the stored daily schedule ("HH:mm:ss;timezone;days"), or removes it when there is none.
     */
    public void startScheduling() throws SelfBackupServiceException {
        Schedule schedule = ScheduleUtils.fromDailyScheduleString(getSelfBackupOptions().getSchedule());
        // When the stored string gives no schedule, the task with the fixed id is removed.
        if (schedule == null) {
            taskExecutorService.removeTask(SCHEDULED_SELF_BACKUP_UUID);
            return;
        }
        // The fixed uuid ties each queued schedule to the same task, which is the task removeTask
        // above looks up. The task runs under the system account.
        schedule.setUuid(SCHEDULED_SELF_BACKUP_UUID).setName(Lang.get("selfbackup.schedule.name"));
        taskExecutorService.queueUnique(schedule.getName(), BasicAccountInfo.createSystem(), schedule, factory -> runScheduled());
    }

    /**
     * A scheduled run: the attempt is recorded, then the self-backup runs to its targets with the stored encryption.
     */
    private void runScheduled() {
        try {
            SelfBackupOptions options = getSelfBackupOptions();
            // The attempt time is saved before the target check, so an attempt with no targets, or
            // a failing run, still has it stored.
            gr.saveInNew(options.setLastScheduledRunAttempt(DatetimeUtils.getCurrentDatetime()));
            List<BackupRepository> targets = getSelfBackupTargets();
            if (targets.isEmpty()) {
                alerter.l7info("selfbackup.check.and.run.no.targets");
                return;
            }
            StartBackupSystemRequest request = new StartBackupSystemRequest(targets, options.getEncryptionPasswordId());
            // The run is synchronous: the backup runs in the scheduler's task thread and is marked
            // as started by the schedule.
            request.setAsync(false);
            request.setInitiator(AbstractRequest.INITIATOR.SCHEDULE);
            runAndApplyRetention(request);
        } catch (Throwable t) {
            // Errors go to the alerter, and the scheduled task itself never throws.
            alerter.error(t);
        }
    }

    /**
     * The repositories the self-backup is copied to: every repository that is ready for use when
     * the options say so, otherwise the chosen ones.
     */
    public List<BackupRepository> getSelfBackupTargets() throws SelfBackupServiceException {
        try {
            SelfBackupOptions options = getSelfBackupOptions();
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    List<BackupRepository> result = new ArrayList<>();
                    if (Boolean.TRUE.equals(options.getAllRepositories())) {
                        for (BackupRepository br : gr.getAll(BackupRepository.class)) {
                            // Repositories not ready for use, federated ones and SaaS ones are
                            // left out.
                            if (!br.isNotReadyForUse() && !br.isFederatedRepository() && !br.isSaasRepository()) {
                                result.add(br);
                            }
                        }
                    } else {
                        for (SelfBackupTarget target : gr.getAll(SelfBackupTarget.class)) {
                            // A target with no repository is skipped.
                            if (target.getRepository() != null) {
                                result.add(target.getRepository());
                            }
                        }
                    }
                    return (T) result;
                }
            });
        } catch (SelfBackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        }
    }

    public boolean isBackupTarget(BackupRepository br) throws SelfBackupServiceException {
        // A null repository, or one without an id, is never a target. Otherwise its id is compared
        // against a freshly read target list.
        if (br == null || br.getId() == null) {
            return false;
        }
        for (BackupRepository target : getSelfBackupTargets()) {
            if (br.getId().equals(target.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a self-backup (queued when async); after the copies the retention is applied to the
     * same repositories.
     */
    public void startBackupSystem(StartBackupSystemRequest request) throws SelfBackupServiceException {
        // When async, the run is queued under the initiating user and this method returns at once.
        // The outcome arrives through the request's success or failure.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("selfbackup.operation.backup.name"), request.getInitiatorUser(),
                    factory -> runAndApplyRetention(request));
            return;
        }
        runAndApplyRetention(request);
    }

    private void runAndApplyRetention(StartBackupSystemRequest request) {
        runBackupSystemOperation.run(request);
        // The outcome is read from the shared state after the operation returns, so it is whatever
        // updateState last set.
        SelfBackupState result = getStateCopy();
        if (result.getState() == SelfBackupState.STATE.SUCCEEDED) {
            // Retention runs on the same targets, and only after success. Its errors are reported
            // but do not change the outcome.
            try {
                applyRetentionPolicyOperation.run(new ApplyRetentionPolicyRequest().setTargets(request.getTargets()));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        // STOPPED counts as success for the request. Any other state that is not success fails the
        // request with the stored failure reason.
        if (result.getState() == SelfBackupState.STATE.SUCCEEDED || result.getState() == SelfBackupState.STATE.STOPPED) {
            request.success();
        } else {
            request.failure(new SelfBackupServiceException(result.getFailureReason()));
        }
    }

    public void stopBackupSystem(StopBackupSystemRequest request) throws SelfBackupServiceException {
        // An async stop reports through the request's success or failure. The synchronous stop
        // reports nothing to the request, and its exceptions reach the caller.
        if (request.isAsync()) {
            taskExecutorService.queue(Lang.get("selfbackup.operation.backup.stop.name"), request.getInitiatorUser(), factory -> {
                try {
                    runBackupSystemOperation.stop(request);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
            return;
        }
        runBackupSystemOperation.stop(request);
    }

    /**
     * Before a risky change (database switch or migration): when self-backup targets are set, a
     * self-backup runs now, in this thread. True when it succeeded or there is nothing to back up
     * to.
     */
    public boolean checkAndRunSelfBackup() {
        try {
            List<BackupRepository> targets = getSelfBackupTargets();
            // With no targets there is nothing to back up, so the method returns true.
            if (targets.isEmpty()) {
                alerter.l7info("selfbackup.check.and.run.no.targets");
                return true;
            }
            StartBackupSystemRequest request = new StartBackupSystemRequest(targets, getSelfBackupOptions().getEncryptionPasswordId());
            request.setAsync(false);
            runAndApplyRetention(request);
            // Only SUCCEEDED gives true. A STOPPED run, which runAndApplyRetention reports to the
            // request as success, gives false here.
            return getStateCopy().getState() == SelfBackupState.STATE.SUCCEEDED;
        } catch (Throwable t) {
            alerter.error(t);
            // Any failure, including one while reading the targets, gives false.
            return false;
        }
    }
}
