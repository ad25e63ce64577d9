/*
 * Provides the shared steps of repository operations on top of the Spring-injected services in its
 * protected fields. Locking goes through lock(), which fails with LockServiceException unless
 * every request is granted. A repository reply is reported by handleRepositoryResponse, and after
 * a failure updateRepositoryStateOnError maps the result to INACCESSIBLE or ERROR.
 * stopAllDependentProcesses asks running jobs, and for an attach a maintenance, to stop, then
 * polls until they are gone or time runs out. getProgressListener ties progress to the start event
 * and to the repository. The request builders read the desired transporter's AWS deployment data
 * inside gr.read.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.EventError84;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoRequest;
import com.company.product.services.backup.volume.call.MountRequest;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * Base of the repository operations (attach, resize, maintenance, savepoint management and
 * removal): the services they work through and the steps they share - locking the repository or
 * backup, reporting a repository reply, marking the repository's state after a failed call,
 * stopping the jobs that use the repository, and the progress listener that reports into the
 * start event and the repository's state.
 */
public abstract class AbstractRepositoryOperation {

    /**
     * How long the jobs that use a repository may take to stop before the operation gives up.
     */
    private static final long STOP_DEPENDENT_JOBS_TIMEOUT_MS = 5 * 60 * 1000L;
    /**
     * Pause between checks in stopAllDependentProcesses. Against the five-minute timeout that
     * gives about 60 checks (300000 / 5000) before it gives up.
     */
    private static final long STOP_DEPENDENT_JOBS_POLL_MS = 5 * 1000L;

    /**
     * Locks are tried 3 times, 2 seconds apart, before the operation fails as busy.
     */
    private static final int LOCK_RETRY_COUNT = 3;
    private static final int LOCK_RETRY_DELAY_MS = 2000;

    /**
     * Runs reads and reattaches repository objects handed in from outside a read; the request
     * builders below depend on both.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterBackup")
    protected Alerter alerter;

    @Autowired
    protected BackupRepositoryService repositoryService;

    @Autowired
    @Lazy
    protected BackupDiscoveryService backupDiscoveryService;

    @Autowired
    protected BackupObjectService backupObjectService;

    @Autowired
    @Lazy
    protected BackupService backupService;

    @Autowired
    @Lazy
    protected SavepointService savepointService;

    @Autowired
    protected LockService lockService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    @Lazy
    protected JobService jobService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    /**
     * The same owner goes into every request of one lock call, so the whole lock is held under
     * this description.
     */
    protected LockOwner toLockOwner(String description) {
        return LockOwner.create(description);
    }

    /**
     * Locks the repository exclusively for this thread; a refused lock fails with
     * LockServiceException after the retries.
     */
    protected LockContainer lockExclusively(BackupRepository br, LockOwner owner, LockingConstants.LOCK_REASON reason)
            throws LockServiceException {
        List<LockRequest> requests = new ArrayList<>();
        // A single exclusive request. String.valueOf(br) only names the repository in the failure
        // message.
        requests.add(LockRequest.exclusive(br, owner, true, reason));
        return lock(requests, String.valueOf(br));
    }

    /**
     * Locks the backup and each of the savepoints exclusively for this thread.
     */
    protected LockContainer lockExclusively(List<Savepoint> savepoints, BackupObject bo, LockOwner owner,
                                            LockingConstants.LOCK_REASON reason) throws LockServiceException {
        List<LockRequest> requests = new ArrayList<>();
        // The backup is requested first, then each savepoint; a null or empty list locks only the
        // backup. With two savepoints that makes three requests, granted together or not at all.
        requests.add(LockRequest.exclusive(bo, owner, true, reason));
        if (savepoints != null) {
            for (Savepoint sp : savepoints) {
                requests.add(LockRequest.exclusive(sp, owner, true, reason));
            }
        }
        return lock(requests, String.valueOf(bo));
    }

    private LockContainer lock(List<LockRequest> requests, String what) throws LockServiceException {
        LockContainer lock = lockService.lock(requests, new LockRetryPolicy(LOCK_RETRY_COUNT, LOCK_RETRY_DELAY_MS, null));
        // A partial grant counts as failure. The container is handed to unlock before the throw,
        // even when some requests, say the backup's, were granted.
        if (lock == null || !lock.areAllGranted()) {
            lockService.unlock(lock);
            throw new LockServiceException(Lang.get("services.backup.repo.lock.failed", what));
        }
        return lock;
    }

    /**
     * The text shown to the user for a repository reply that has one of its own (a known failure
     * of the repository); null for OK and for failures without a specific text.
     */
    public static String getRepositoryResponseAlertText(BackupRepository br, RepositoryCallResponse response) {
        if (response == null || response.getResult() == null) {
            return null;
        }
        // br may be null, in which case the name argument is null.
        String name = br == null ? null : br.getNameDesired();
        switch (response.getResult()) {
            case OK:
            case OTHER:
            case CALL_STOPPED:
                return null;
            // The key is built from the result name in lower case. For example, REPO_IN_USE looks
            // up services.backup.repo.result.repo_in_use, with the repository's desired name as
            // argument. Every result except the three above gets such a key.
            default:
                return Lang.get("services.backup.repo.result." + response.getResult().name().toLowerCase(), name);
        }
    }

    /**
     * Reports a repository reply: OK clears the repository's error alarms; a corrupted repository
     * raises EventError84; any other failure raises EventError63 (alarm target) or is attached to
     * the repository as its alert (alert target, not when silent).
     */
    protected void handleRepositoryResponse(BackupRepository br, RepositoryCallResponse response, boolean autorun,
                                            boolean silent, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // Reporting never throws. Any failure here, including a NullPointerException from a null
        // response, is only logged by the catch below.
        try {
            if (response.getResult() == REPOSITORY_RESULT.OK) {
                // Success clears both kinds of alarm this method raises, so an earlier failure's
                // alarm goes away on the next OK reply.
                alerter.clearAlarmsForItem(br, EventError63.class, EventError84.class);
                return;
            }
            // Checked before the text and the target, so a corrupted reply raises EventError84
            // even when the error target is the alert. When silent, that event is only marked
            // transient.
            if (response.isCorrupted()) {
                alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError84(br, autorun).setTransient(silent));
                return;
            }
            String text = getRepositoryResponseAlertText(br, response);
            // Fallback for results without their own text, such as OTHER, whose name then goes
            // into the generic failed message.
            if (text == null) {
                text = Lang.get("services.backup.repo.result.failed", br.getNameDesired(), String.valueOf(response.getResult()));
            }
            // A null target counts as alarm. Silence only marks an alarm transient, but it
            // suppresses an alert entirely.
            if (preferredErrorTarget == null || preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.BACKUP,
                        new EventError63(br, Lang.get("common.type.br"), text).setTransient(silent));
            } else if (!silent) {
                repositoryService.attachAlert(br, new Alert(0L, Lang.get("services.backup.alert.title3"), text));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * After a failed repository call: an unreachable repository (transporter, share, path) is
     * INACCESSIBLE, any other failure ERROR; a corrupted one is also marked inconsistent by the
     * next discovery. The master tenant's copy follows.
     */
    protected void updateRepositoryStateOnError(BackupRepository br, RepositoryCallResponse response)
            throws RepositoryServiceException {
        Stateful.STATE state;
        // Switching on a null result throws NullPointerException, so response and its result must
        // be set. For example, SHARE_UNREACHABLE gives INACCESSIBLE and REPO_IN_USE gives ERROR.
        switch (response.getResult()) {
            case TRANSPORTER_UNAVAILABLE:
            case SHARE_UNREACHABLE:
            case SHARE_INCORRECT_CREDENTIALS:
            case PATH_NOT_EXIST:
            case PATH_INSUFFICIENT_PERMISSION:
            case REPO_NOT_EXIST:
            case HPE_CONNECTION_UNAVAILABLE:
                state = Stateful.STATE.INACCESSIBLE;
                break;
            default:
                state = Stateful.STATE.ERROR;
        }
        UpdateRepositoryStateRequest request = new UpdateRepositoryStateRequest(br, state);
        repositoryService.updateRepositoryState(request);
        // An allocated repository also updates its master tenant's copy with the same request, and
        // so with the same state.
        if (br.isAllocatedRepository()) {
            repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), request);
        }
    }

    /**
     * Stops what keeps the repository busy before the given action: the running jobs that use
     * it, and a running maintenance when the action is an attach. Waits until they have stopped;
     * false when they did not stop in time.
     */
    protected boolean stopAllDependentProcesses(BackupRepository br, AbstractRequest.INITIATOR initiator,
                                                BackupService.REPO_ACTION action) {
        // Any failure other than interruption is logged, and the method returns false instead of
        // throwing.
        try {
            alerter.l7info(Options.prefixedBy(br), "services.backup.repo.stop.dependent.processes", action, initiator);
            // Only an attach stops the repository's current operation, and only when it is a
            // MaintenanceOperation. The loop below then waits until that operation is no longer
            // the repository's.
            if (action == BackupService.REPO_ACTION.ATTACH) {
                Operation operation = operationService.getUnique(InventoryTypeService.toVid(br));
                if (operation instanceof MaintenanceOperation) {
                    operation.stop(Lang.toKey("services.backup.action.attach"));
                }
            }

            List<Job> running = getRunningDependentJobs(br);
            // The stop request is sent once, and only when some dependent job is running; later
            // checks just wait. Jobs stop with reason MAINTENANCE and the action's key from
            // RepoActionDescription.
            if (!running.isEmpty()) {
                Long[] ids = running.stream().map(Job::getId).toArray(Long[]::new);
                jobService.stop(new StopJobRequest()
                        .setJobIds(ids)
                        .setStopType(JobRunTask.STOP_TYPE.ALL)
                        .setReason(JobRunTask.STOP_REASON.MAINTENANCE)
                        .setReasonDescription(Lang.toKey(new RepoActionDescription().of(action))));
            }

            // The deadline is counted from now: five minutes, checked between polls.
            long deadline = System.currentTimeMillis() + STOP_DEPENDENT_JOBS_TIMEOUT_MS;
            while (true) {
                // Maintenance is re-checked only for an attach; other actions wait only for the
                // jobs.
                boolean maintenanceRunning = action == BackupService.REPO_ACTION.ATTACH
                        && operationService.getUnique(InventoryTypeService.toVid(br)) instanceof MaintenanceOperation;
                if (!maintenanceRunning && getRunningDependentJobs(br).isEmpty()) {
                    return true;
                }
                // Checked after the done test, so the state is looked at once more before the
                // method gives up. The method can overrun the deadline by up to one poll.
                if (System.currentTimeMillis() > deadline) {
                    alerter.l7warn(Options.prefixedBy(br), "services.backup.repo.stop.dependent.processes.timeout", action);
                    return false;
                }
                Thread.sleep(STOP_DEPENDENT_JOBS_POLL_MS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it, and reports failure.
            Thread.currentThread().interrupt();
            return false;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    private List<Job> getRunningDependentJobs(BackupRepository br) throws Exception {
        GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(br, Job.FILTER_TYPE.ALL));
        // Copied so that removeIf does not change the list held by the response. Only blocking
        // jobs whose status is RUNNING are kept.
        List<Job> running = new ArrayList<>(response.getBlockingJobs());
        running.removeIf(j -> !Job.STATUS.RUNNING.equals(j.getStatus()));
        return running;
    }

    /**
     * Progress of a repository operation: raises the start event (as event or alarm, none when
     * null), then reports every step into that event and into the repository's state. Past the
     * deadline (if any) the listener is stopped, which the operation checks between its steps.
     */
    protected ProgressListener getProgressListener(AbstractEvent startEvent, BackupRepository br,
                                                   PlatformEventConstants.TYPE type, DateTime deadline) {
        final Event event;
        // With no start event, progress goes only to the repository. The ALARM type raises an
        // alarm, and any other type, null included, raises an event.
        if (startEvent == null) {
            event = null;
        } else if (type == PlatformEventConstants.TYPE.ALARM) {
            event = alerter.alarmInfo(EventConstants.SOURCE.BACKUP, startEvent);
        } else {
            event = alerter.eventInfo(EventConstants.SOURCE.BACKUP, startEvent);
        }
        // The one-element holder lets the callback reach its own listener, which exists only once
        // create returns; the null check below covers a callback that runs before that.
        final ProgressListener[] holder = new ProgressListener[1];
        holder[0] = ProgressListener.create(progress -> {
            if (event != null) {
                alerter.updateProgressAndDescription(event, progress, null);
            }
            // A failed repository progress update is only logged, so the deadline check still
            // runs.
            try {
                repositoryService.setProgress(br, progress);
            } catch (Throwable t) {
                alerter.error(t);
            }
            // The deadline is checked only when progress is reported, and stop is called only
            // once, because later reports see isStopped and skip it. A step that reports nothing
            // is not cut off.
            if (deadline != null && holder[0] != null && !holder[0].isStopped()
                    && DatetimeUtils.getCurrentDatetime().isAfter(deadline)) {
                holder[0].stop(Lang.toKey("services.backup.operation.deadline.reached"));
            }
        });
        return holder[0];
    }

    /**
     * Volume info request of an Amazon EBS repository, addressed to its transporter's instance.
     */
    protected GetVolumeInfoRequest constructGetVolumeInfoRequest(BackupRepository repository) throws Exception {
        GetVolumeInfoRequest request = new GetVolumeInfoRequest();
        // Filled inside a read with the reattached repository, because the transporter and its AWS
        // deployment data are read through it. The desired transporter and its deployment info
        // must be present, since neither is checked for null.
        gr.read(() -> {
            BackupRepository br = gr.reattach(repository);
            TransporterHost th = br.getTransporterHostDesired();
            request.setHost(th.getHost())
                    .setKeyMaterial(th.getAwsDeploymentInfo().getKeyMaterial())
                    .setUserName(th.getAwsDeploymentInfo().getUserName())
                    .setSshPort(th.getAwsDeploymentInfo().getSshPort())
                    .setEncrypted(br.getEncryption())
                    .setOsPath(br.getPathDesired());
        });
        return request;
    }

    /**
     * Mount request for the repository: the same host, SSH and encryption fields as the volume
     * info request, plus the encryption password, read the same way.
     */
    protected MountRequest constructMountRequest(BackupRepository repository) throws Exception {
        MountRequest request = new MountRequest();
        gr.read(() -> {
            BackupRepository br = gr.reattach(repository);
            TransporterHost th = br.getTransporterHostDesired();
            request.setHost(th.getHost())
                    .setKeyMaterial(th.getAwsDeploymentInfo().getKeyMaterial())
                    .setUserName(th.getAwsDeploymentInfo().getUserName())
                    .setSshPort(th.getAwsDeploymentInfo().getSshPort())
                    .setEncrypted(br.getEncryption())
                    .setEncryptionPassword(br.getEncryptionPassword())
                    .setOsPath(br.getPathDesired());
        });
        return request;
    }

    /**
     * Volume deletion request: the same host and SSH data plus the transporter's EC2 instance,
     * without the encryption settings.
     */
    protected DeleteRepositoryVolumesRequest constructDeleteVolumesRequest(BackupRepository repository) throws Exception {
        DeleteRepositoryVolumesRequest request = new DeleteRepositoryVolumesRequest();
        gr.read(() -> {
            BackupRepository br = gr.reattach(repository);
            TransporterHost th = br.getTransporterHostDesired();
            request.setHost(th.getHost())
                    .setKeyMaterial(th.getAwsDeploymentInfo().getKeyMaterial())
                    .setUserName(th.getAwsDeploymentInfo().getUserName())
                    .setSshPort(th.getAwsDeploymentInfo().getSshPort())
                    .setInstance(th.getAwsDeploymentInfo().getEc2Instance())
                    .setOsPath(br.getPathDesired());
        });
        return request;
    }

    /**
     * i18n key of a repository action, for the reason given to stopped jobs.
     */
    private static final class RepoActionDescription {
        String of(BackupService.REPO_ACTION action) {
            // Every action not listed falls to the default key. A null action throws
            // NullPointerException here, which stopAllDependentProcesses catches and turns into
            // false.
            switch (action) {
                case ATTACH:
                    return "services.backup.action.attach";
                case DETACH:
                    return "services.backup.action.detach";
                case SELF_HEAL:
                    return "services.backup.action.selfheal";
                case SPACE_RECLAIM:
                    return "services.backup.action.reclaim";
                case VERIFICATION:
                    return "services.backup.action.verification";
                default:
                    return "services.backup.action.maintenance";
            }
        }
    }
}
