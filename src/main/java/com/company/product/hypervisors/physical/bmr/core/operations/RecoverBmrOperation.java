/*
 * Manages bare-metal recovery sessions stored as RecoveryInfo objects in ephemeral data under the
 * "BMR" source. createRecoverySession stores a fresh session, and recover switches it to RUNNING
 * under a new restore id, registers an Operation under that id, and queues runRecovery as a task.
 * runRecovery refreshes resources, selects and locks transporters, and has the physical plugin's
 * BareMetalRecoveryJob copy the data. It always releases the lock and load and unregisters the
 * operation, posts a BmrCompletedEvent, and writes the end state last. stop,
 * stopAllRunningRecoverySessionsBySourceRepository and removeRecoverySession all act through the
 * Operation found by the restore id.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.UnfinishedJobStateInfo;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.physical.job.recovery.bmr.BareMetalRecoveryJob;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.bmr.core.integration.BmrPluginEventIntegration;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrCustomStateListener;
import com.company.product.hypervisors.physical.bmr.core.listeners.BmrEventParameters;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.integration.call.CreateEventRequest;
import com.company.product.services.plugin.core.integration.call.PostEventRequest;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionRequest;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionResponse;
import com.company.product.hypervisors.physical.bmr.core.call.SelectAndLockTransportersResponse;
import com.company.product.hypervisors.physical.bmr.core.call.StartRecoverRequest;
import com.company.product.hypervisors.physical.bmr.core.events.BmrCompletedEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError18;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Bare-metal recovery sessions of machines booted from the recovery media. A session is a
 * RecoveryInfo kept in the ephemeral data under "BMR" and its uuid. Recovering a session runs as a
 * task registered as an operation under the session's restore id (so it can be stopped): the
 * repository of the backup is refreshed, the recovery point is locked and load is taken on the
 * transporter that reads the backup, then the data goes to the transporter running on the booted
 * machine. The end is reported with a BmrCompletedEvent; what stopped a session is its last event.
 */
@Component
public class RecoverBmrOperation {

    /**
     * The namespace in the ephemeral data under which every session is stored by its uuid.
     */
    public static final String EPHEMERAL_SOURCE = "BMR";

    /**
     * Receives recovery logs and events, and is handed to the plugin's event, log and custom-state
     * plumbing.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private RefreshResourcesOperation refreshResourcesOperation;

    @Autowired
    private SelectAndLockTransporterOperation selectAndLockTransporterOperation;

    @Autowired
    private TransporterService transporterService;

    /**
     * Holds the running Operation under the restore id; stop finds it there.
     */
    @Autowired
    private OperationService operationService;

    /**
     * runRecovery runs on this executor, so recover returns before the recovery ends.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Used here only to release the lock container that the transporter selection took.
     */
    @Autowired
    private LockService lockService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    private BmrPluginEventIntegration bmrPluginEventIntegration;

    @Autowired
    private PluginService pluginService;

    /**
     * Passed to BmrCustomStateListener so the plugin's custom state can be saved back into the
     * session.
     */
    @Autowired
    private RunAsService runAsService;

    /**
     * Paired with the jobs alerter in the plugin's log service.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Validates the request, then creates a fresh session or replaces one that is not running, and
     * stores it.
     */
    public CreateRecoverySessionResponse createRecoverySession(CreateRecoverySessionRequest request)
            throws BareMetalRecoveryServiceException {
        // A null request, or a blank backup or recovery point vid, is rejected before anything is
        // read or stored.
        if (request == null || StringUtils.isBlank(request.getBackupObjectVid())
                || StringUtils.isBlank(request.getSavepointVid())) {
            throw new BareMetalRecoveryServiceException("A recovery session needs a backup and a recovery point");
        }
        // A given uuid with no stored session is used as is, with recreated false. A stored
        // session that is not running is replaced by a new object, so its state, progress, custom
        // state and last event start over.
        boolean recreated = false;
        String uuid = request.getSessionUuid();
        if (StringUtils.isNotBlank(uuid)) {
            RecoveryInfo existing = ephemeralDataService.get(EPHEMERAL_SOURCE, uuid);
            if (existing != null) {
                if (existing.getState() == RecoveryInfo.STATE.RUNNING) {
                    throw new BareMetalRecoveryServiceException("The recovery session " + uuid + " is running");
                }
                recreated = true;
            }
        } else {
            // A session without a uuid gets a random one.
            uuid = UUID.randomUUID().toString();
        }
        // The disk mapping is copied, so later changes to the request's map do not reach the
        // session. A null mapping becomes an empty map, which recover then rejects.
        RecoveryInfo info = new RecoveryInfo()
                .setSessionUuid(uuid)
                .setHost(request.getHost())
                .setIpAddress(request.getIpAddress())
                .setBackupObjectVid(request.getBackupObjectVid())
                .setSavepointVid(request.getSavepointVid())
                .setDisksMapping(request.getDisksMapping() == null ? new LinkedHashMap<>() : new LinkedHashMap<>(request.getDisksMapping()))
                .setTransporterHostInfo(request.getTransporterHostInfo());
        // Storing overwrites any earlier session under the same uuid.
        ephemeralDataService.store(EPHEMERAL_SOURCE, uuid, info);
        alerter.info("BMR session " + uuid + (recreated ? " re-created" : " created") + " for " + request.getHost());
        return new CreateRecoverySessionResponse().setSessionUuid(uuid).setRecreated(recreated).setRecoveryInfo(info);
    }

    /**
     * A blank uuid gives null without touching the ephemeral data. Otherwise the session is read
     * through getAndProlong, the same path recover uses.
     */
    public RecoveryInfo checkRecoverySession(String recoverySessionUuid) {
        if (StringUtils.isBlank(recoverySessionUuid)) {
            return null;
        }
        return ephemeralDataService.getAndProlong(EPHEMERAL_SOURCE, recoverySessionUuid);
    }

    public void recover(StartRecoverRequest request) throws BareMetalRecoveryServiceException {
        final RecoveryInfo info = checkRecoverySession(request.getSessionUuid());
        if (info == null) {
            throw new BareMetalRecoveryServiceException("No recovery session " + request.getSessionUuid());
        }
        // The RUNNING check and the switch to RUNNING happen together under this instance's
        // monitor, so two recover calls sharing the instance cannot both start.
        synchronized (info) {
            if (info.getState() == RecoveryInfo.STATE.RUNNING) {
                throw new BareMetalRecoveryServiceException("The recovery session " + info.getSessionUuid() + " is running");
            }
            if (StringUtils.isNotBlank(request.getSavepointVid())) {
                info.setSavepointVid(request.getSavepointVid());
            }
            // A non-null mapping replaces the stored one, even if it is empty. In that case the
            // empty check below fails and the session stays unchanged apart from the recovery
            // point.
            if (request.getDisksMapping() != null) {
                info.setDisksMapping(new LinkedHashMap<>(request.getDisksMapping()));
            }
            // Checked after the overrides, so a request can fill in a mapping that the session
            // lacked.
            if (info.getDisksMapping().isEmpty()) {
                throw new BareMetalRecoveryServiceException("No disk of the recovery point is mapped to a disk of " + info.getHost());
            }
            // Each run gets a new restore id, which is also the uuid of its Operation and of the
            // plugin job. The progress and last event from a previous run are cleared.
            info.setState(RecoveryInfo.STATE.RUNNING).setProgress(0).setLastEvent(null)
                    .setRestoreId(UUID.randomUUID().toString());
        }
        // Operation progress is written straight into the session's progress field.
        final Operation operation = new Operation(info.getRestoreId(), "BMR " + info.getHost(), ProgressListener.create(0, 100,
                progress -> info.setProgress(progress)));
        try {
            operationService.register(operation);
        } catch (Exception e) {
            // If registration fails, the session is left FAILED with no restore id and no last
            // event, and no task is queued.
            info.setState(RecoveryInfo.STATE.FAILED).setRestoreId(null);
            throw new BareMetalRecoveryServiceException(e);
        }
        String signedIn = null;
        try {
            signedIn = authenticationService.getLoggedUser().getName();
        } catch (Exception e) {
            // started by the system: no signed-in user
        }
        // Captured into a final local so the queued lambda can name the user in the end event.
        final String user = signedIn;
        // The account is captured now, on the caller's thread, for the task that runs later.
        taskExecutorService.queue("BMR " + info.getSessionUuid(), BasicAccountInfo.createCurrent(),
                factory -> runRecovery(info, operation, user));
    }

    /**
     * Runs on the executor thread. The state starts as FAILED, and only a null reason without a
     * stop turns it into SUCCEEDED.
     */
    private void runRecovery(RecoveryInfo info, Operation operation, String user) {
        DateTime start = DatetimeUtils.getCurrentDatetime();
        ProgressListener progress = operation.getProgressListener();
        SelectAndLockTransportersResponse selection = null;
        RecoveryInfo.STATE end = RecoveryInfo.STATE.FAILED;
        String reason = null;
        // Falls back to the vid, so the end event still names the backup when the lookup throws.
        String backupName = info.getBackupObjectVid();
        try {
            BackupObject[] bo = new BackupObject[1];
            gr.read(() -> bo[0] = (BackupObject) InventoryUtils.getExisting(gr, info.getBackupObjectVid()));
            backupName = bo[0].getName();

            gr.read(() -> refreshResourcesOperation.run(info));
            // The assertNotStopped calls between steps are where a stop request is acted on,
            // through the exception path.
            progress.assertNotStopped().report(10);

            selection = selectAndLockTransporterOperation.run(info);
            if (!selection.isSuccess()) {
                // A failed selection yields its reason, or the text of its result when it has no
                // reason.
                reason = selection.getReason() != null ? selection.getReason() : String.valueOf(selection.getResult());
            } else {
                progress.assertNotStopped().report(20);
                reason = copyData(info, bo[0], selection, progress);
                progress.assertNotStopped();
            }
        } catch (Throwable t) {
            // When stopped, the state is STOPPED with a null reason and nothing is logged as an
            // error. Any other throwable becomes the reason, and the state stays FAILED.
            if (progress.isStopped()) {
                end = RecoveryInfo.STATE.STOPPED;
            } else {
                reason = t.getMessage() != null ? t.getMessage() : t.toString();
                alerter.error(t);
            }
        } finally {
            // The lock and load exist only after a successful selection, so they are released only
            // then. This happens even when the copy fails or is stopped.
            if (selection != null && selection.isSuccess()) {
                lockService.unlock(selection.getLockContainer());
                if (selection.getLoadRequestId() != null) {
                    transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(selection.getLoadRequestId()));
                }
            }
            // The operation is always unregistered, so stop does nothing once the task has ended.
            operationService.unregister(operation);
        }
        // For example, a stop with no reason ends STOPPED, a reason without a stop ends FAILED,
        // and neither ends SUCCEEDED.
        if (reason == null && end != RecoveryInfo.STATE.STOPPED) {
            end = RecoveryInfo.STATE.SUCCEEDED;
        }
        PhysicalConstants.OPERATION_STATUS status = end == RecoveryInfo.STATE.SUCCEEDED ? PhysicalConstants.OPERATION_STATUS.COMPLETED
                : end == RecoveryInfo.STATE.STOPPED ? PhysicalConstants.OPERATION_STATUS.STOPPED : PhysicalConstants.OPERATION_STATUS.FAILED;
        // The same event is used for every outcome. Its status decides between an info post and an
        // error post below.
        BmrCompletedEvent event = new BmrCompletedEvent(operation.getUuid(), info.getSessionUuid(), backupName, info.getHost(), reason, user,
                RenderingUtils.prettySeconds(Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds()), status,
                AbstractRequest.INITIATOR.USER);
        if (status == PhysicalConstants.OPERATION_STATUS.COMPLETED) {
            alerter.eventInfo(EventConstants.SOURCE.BMR, event);
        } else {
            alerter.eventError(EventConstants.SOURCE.BMR, event);
        }
        // An event set earlier is kept, such as the BmrEventError18 set before a repository-driven
        // stop. Otherwise this completion event becomes the last event.
        if (info.getLastEvent() == null) {
            info.setLastEvent(event);
        }
        // the end state last, so that whoever sees it finds the event
        info.setState(end).setRestoreId(null);
    }

    /**
     * The data copy: the physical plugin's bare-metal recovery job reads the recovery point through the source
     * transporter and writes it to the booted machine's disks through the transporter running there. Returns why
     * it failed, or null.
     */
    private String copyData(RecoveryInfo info, BackupObject backupObject, SelectAndLockTransportersResponse selection,
            ProgressListener progress) throws Exception {
        // The job reuses the restore id as its uuid and resumes from the custom state the plugin
        // last saved in the session.
        BareMetalRecoveryJob job = new BareMetalRecoveryJob().setName("BMR " + info.getHost()).setUuid(info.getRestoreId())
                .setJobStartDate(DatetimeUtils.getCurrentDatetime()).setCustomState(info.getCustomState())
                .setSourceTransporter(selection.getSourceTransporter()).setTargetTransporter(selection.getTargetTransporter())
                .setSourceBackupObject(new JobObjectInfo(backupObject.getUuid(), backupObject.getName()))
                .setDisksMapping(new LinkedHashMap<>(info.getDisksMapping()));
        // A one-element holder lets the read lambda pass the repository vid out for the event
        // parameters.
        String[] repositoryVid = new String[1];
        gr.read(() -> {
            // The repository that actually holds this recovery point of the backup, resolved
            // inside a read transaction.
            BackupRepository br = backupRepositoryService.getActualBackupRepository(gr.reattach(backupObject), info.getSavepointVid());
            job.setSourceSavepointIdentifier(((Savepoint) InventoryUtils.getExisting(gr, info.getSavepointVid())).getUuid())
                    .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, br, false));
            repositoryVid[0] = InventoryTypeService.toVid(br);
        });
        AccountInfo accountInfo = BasicAccountInfo.createCurrent();
        // Every plugin event of this run carries these parameters: the session, the backup, both
        // transporters, the host and the repository.
        BmrEventParameters parameters = new BmrEventParameters(CommonConstants.HvType.PHYSICAL, info.getSessionUuid(),
                InventoryTypeService.toVid(backupObject), selection.getSourceTransporter(), selection.getTargetTransporter(),
                EventConstants.ACTIVITY.RECOVER_BACKUP, info.getHost(), repositoryVid[0]);
        // Routes the plugin's events through the BMR event integration with this run's account and
        // parameters.
        PluginEventListener events = new PluginEventListener() {
            @Override
            public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
                // An event without an exception delegates to the overload below with a null
                // exception.
                return create(id, null, hints);
            }

            @Override
            public PluginEventHolder create(NotificationService.ID id, Exception exception, Hint... hints) {
                return bmrPluginEventIntegration.createEvent(new CreateEventRequest().setId(id).setHints(hints).setException(exception)
                        .setAccountInfo(accountInfo).setPluginEventListener(this).setAlerter(alerter).setEventParameters(parameters));
            }

            @Override
            public void post(PluginEventHolder holder) {
                bmrPluginEventIntegration.post(new PostEventRequest().setHolder(holder).setSource(EventConstants.SOURCE.BMR)
                        .setAlerter(alerter).setAccountInfo(accountInfo).setEventParameters(parameters));
            }
        };
        // Keeps the last reported state, so a failure reason can be read from it after execute
        // returns.
        JobStateInfo[] last = new JobStateInfo[1];
        JobProgressListener jobProgress = new JobProgressListener() {
            @Override
            public boolean report(JobStateInfo state) {
                last[0] = state;
                if (state instanceof UnfinishedJobStateInfo unfinished && unfinished.getProgress() != null) {
                    // Maps plugin progress from 0 to 10000 into 20 to 95 using integer division.
                    // For example, 5000 gives 20 + 375000 / 10000 = 57, and 10000 gives 95.
                    progress.report(20 + unfinished.getProgress() * 75 / 10000);
                }
                return true;
            }

            @Override
            public JobStateInfo getLastReport() {
                return last[0];
            }

            @Override
            public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> transportModes, boolean isSource) {
                // a bare-metal recovery has no transport mode to show
            }
        };
        // A new plugin instance is created for each recovery, logging to both alerters.
        Plugin plugin = pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.PHYSICAL, new PluginLogServiceImpl(alerter, alerterDump));
        // The stop listener polls the operation, so stop(restoreId) reaches the running job.
        ExtendedCallResult result = plugin.getJobService().execute(new ExecuteJobRequest().setJob(job).setJobProgressListener(jobProgress)
                .setCustomStateListener(new BmrCustomStateListener(alerter, runAsService, info, accountInfo))
                .setJobStopListener(progress::isStopped).setJobEventListener(events));
        // Only an OK result counts as success, and a null result counts as failure.
        if (result != null && result.getResult() == CallResult.RESULT.OK) {
            return null;
        }
        // A finished state with a reason supplies the failure text. Otherwise the result's text is
        // used, which is "null" when the result itself was null.
        return last[0] instanceof FinishedJobStateInfo finished && finished.getReason() != null ? finished.getReason()
                : String.valueOf(result == null ? null : result.getResult());
    }

    /**
     * Blank or unknown restore ids are ignored, including ids whose task has already unregistered.
     */
    public void stop(String restoreId) {
        if (StringUtils.isBlank(restoreId)) {
            return;
        }
        Operation operation = operationService.get(restoreId);
        if (operation != null) {
            operation.stop();
        }
    }

    /**
     * Stops the running sessions whose backup lies in the given repository (it is being detached,
     * removed, ...); each stopped session gets an event naming the repository action.
     */
    public void stopAllRunningRecoverySessionsBySourceRepository(BackupRepository br, BackupService.REPO_ACTION action)
            throws JobServiceException {
        // Only sessions that are RUNNING at this point are considered.
        for (Object o : ephemeralDataService.getAll(EPHEMERAL_SOURCE)) {
            RecoveryInfo info = (RecoveryInfo) o;
            if (info.getState() != RecoveryInfo.STATE.RUNNING) {
                continue;
            }
            try {
                BackupObject[] bo = new BackupObject[1];
                gr.read(() -> bo[0] = (BackupObject) InventoryUtils.get(gr, info.getBackupObjectVid()));
                // A session is skipped when its backup no longer exists, has no repository, or
                // lies in a repository with a different id.
                if (bo[0] == null || bo[0].getRepository() == null || !Objects.equals(bo[0].getRepository().getId(), br.getId())) {
                    continue;
                }
                // The last event is set before the stop, so runRecovery keeps it instead of
                // recording its own completion event.
                info.setLastEvent(new BmrEventError18(bo[0], action));
                stop(info.getRestoreId());
            } catch (Exception e) {
                // The first failure stops the loop, and the sessions after it are not examined.
                throw new JobServiceException(e);
            }
        }
    }

    public void removeRecoverySession(String recoverySessionUuid) {
        // A session reclaimed while RUNNING is stopped through its restore id. The task keeps its
        // own reference and still writes the end state into that object.
        RecoveryInfo info = ephemeralDataService.reclaim(EPHEMERAL_SOURCE, recoverySessionUuid);
        if (info != null && info.getState() == RecoveryInfo.STATE.RUNNING) {
            stop(info.getRestoreId());
        }
    }
}
