/*
 * Runs the Microsoft 365 backup of one job object and then records what it produced. run checks
 * the job type and the source, collects what earlier steps left in the context (transporters,
 * backup mode, differential mode), and builds the plugin request in a read transaction through
 * preparePluginCall. It then runs the copy and decides whether a failure may be retried. When the
 * copy succeeds or is stopped, accountBackup writes the backup object, its savepoints and the job
 * object's new target in separate steps. Any exception thrown in run becomes a failed, retryable
 * response.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.O365Item;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.operation.CreateOrUpdateSavepointOperation;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasSize;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The data copy of a Microsoft 365 backup: the plugin reads one item of the tenant (a mailbox, OneDrive, SharePoint
 * site or team) through Microsoft Graph and writes it through the selected transporters into the target repository,
 * full or incremental as the backup mode step chose, finding what changed from the delta state kept in the object's
 * custom state (the mode {@code Office365SelectDifferentialMode} chose; a reset state reads the item in full). The
 * backup object and savepoints the plugin reports are recorded in the repository's inventory and the backup object
 * becomes the job object's target. After a failure of the change tracking the copy is not retried as it is (the
 * differential mode step resets the state for the next run); the post run closes the plugin job.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopy {

    /**
     * Bean name under which this prototype action is looked up.
     */
    public static final String BEAN_NAME = "Office365BackupDataCopy";

    /**
     * The action only accepts backup jobs.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Adds or updates each savepoint the plugin reports, in accountBackup.
     */
    @Autowired
    private CreateOrUpdateSavepointOperation createOrUpdateSavepointOperation;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            // The object context belongs to this job object, and its parent context holds state
            // shared by the whole job run, such as the plugin holder.
            JobObjectRunContext context = request.getContext();
            JobRunContext jobRunContext = context.getParentContext();
            Job job = context.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = context.getSourceObject();
            // The item must resolve to an O365Item, because preparePluginCall casts it to read the
            // GUID.
            if (!(InventoryUtils.get(gr, sourceObject.getSourceVid()) instanceof O365Item)) {
                throw new JobRunnerException("unsupported source type: " + sourceObject.getSourceVid());
            }
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
            // Without locked transporters nothing can be copied, so the run fails but may be
            // retried.
            if (transporters == null) {
                return RunJobObjectActionResponse.failed().setCanRetry(true)
                        .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            SelectBackupModeResponse backupMode = context.getActionState(SelectBackupModeResponse.class);
            GetDifferentialModeResponse differentialMode = context.getActionState(GetDifferentialModeResponse.class);
            // A missing backup mode step means a full backup.
            boolean fullBackup = backupMode == null || backupMode.isFullBackup();
            String targetStorageVid = getTargetStorageVid(context);
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            JobService pluginJobService = holder.getJobService(CommonConstants.HvType.OFFICE365);
            DateTime jobStarted = jobRunContext.getJobRunStatistics().getJobStarted();

            // Entities must be reattached and read inside a read transaction, so the request is
            // built there and only the finished request leaves it.
            ExecuteJobRequest pluginRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(request, job, targetStorageVid, transporters, fullBackup, differentialMode, jobStarted);
                }
            });
            // Runs the plugin job through the base class, with this object's source info and the
            // plugin's job service.
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest()
                    .setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(context));
            // A change-tracking failure, or any failure when the differential mode forbids a retry
            // after the run, is not retried with the same state.
            if (copyResponse.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)
                    || (differentialMode != null && differentialMode.isDoNotRetryAfterRun() && copyResponse.isFail())) {
                copyResponse.setRetry(false);
            }
            RunJobObjectActionResponse response = createResponse(copyResponse);
            // Stopped runs are recorded too, so a partial backup the plugin already reported is
            // kept. accountBackup then records nothing if no final report came.
            if (response.isOk() || response.isStopped()) {
                accountBackup(copyResponse, sourceObject, targetStorageVid, response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            // This catch also receives failures from accountBackup, so a copy that finished but
            // could not be recorded is reported as failed and retryable.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The run weight is a fixed value, the same for every job object.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    /**
     * The plugin job of the backup. Runs in a read transaction.
     */
    private ExecuteJobRequest preparePluginCall(RunJobObjectActionRequest request, Job job, String targetStorageVid,
            SelectAndLockTransportersResponse transporters, boolean fullBackup, GetDifferentialModeResponse differentialMode,
            DateTime jobStarted) throws Exception {
        // The source object and the job are reattached to this transaction's session before their
        // lazy data is read.
        JobObjectRunContext context = request.getContext();
        SourceObject sourceObject = gr.reattach(context.getSourceObject());
        Job localJob = gr.reattach(job);
        JobOptions jobOptions = localJob.getJobOptions();
        // The item and the repository are loaded with getExisting, and the tenant is null when the
        // item is not tied to a discovery item.
        Identifiable item = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        Office365DiscoveryItem tenant = item instanceof DiscoveryItemAware<?> aware ? (Office365DiscoveryItem) aware.getDiscoveryItem() : null;
        BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
        BackupObject targetBackup = getTargetBackup(sourceObject, repository);

        // Encryption is used only when the job options name an encryption password, and then the
        // transporters must be compatible with it.
        BackupEncryptionInfo encryption = jobOptions.getEncryptionPasswordId() == null ? null
                : savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
        if (encryption != null) {
            encryption.setUseBackupEncryption(true);
            validateCompatibleTransporter(localJob, item, transporters.getSourceTransporter(), transporters.getTargetTransporter());
        }
        // Only sized items report a capacity, and it is sent in bytes. For example, 2048 KB
        // becomes 2,097,152 bytes.
        Long sizeKb = item instanceof HasSize sized ? sized.getCapacityKb() : null;

        // The uuid is the source object's vid, then "@", then the job execution id, so it is
        // distinct for each object in each execution. A missing job start falls back to the
        // current time.
        Office365BackupJob pluginJob = new Office365BackupJob()
                .setName(localJob.getName())
                .setUuid(InventoryTypeService.toVid(sourceObject) + "@" + context.getParentContext().getJobExecutionId())
                .setJobStartDate(jobStarted != null ? jobStarted : DatetimeUtils.getCurrentDatetime())
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, transporters.getSourceTransporter()))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, transporters.getTargetTransporter()))
                .setTenantId(tenant == null ? null : tenant.getTenantId())
                .setClientId(tenant == null ? null : tenant.getClientId())
                .setSourceItem(new JobObjectInfo(((O365Item) item).getGuid(), item.getName()))
                .setSourceItemType(itemType(item))
                .setSourceItemSize(sizeKb == null ? null : sizeKb * 1024)
                .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setTargetBackupObject(targetBackup == null ? null : new JobObjectInfo(targetBackup.getUuid(), targetBackup.getName()))
                .setFullBackup(fullBackup)
                .setDiffTrackingMode(differentialMode == null ? JobConstants.DIFF_TRACKING_MODE.PROPRIETARY
                        : differentialMode.getDifferentialTrackingMode())
                .setResetDifferentialState(differentialMode != null && differentialMode.isResetHypervisorBeforeRun())
                .setBackupEncryptionInfo(encryption)
                .setBackupEmailMessages(jobOptions.getBackupEmailMessages())
                .setBackupCalendarEvents(jobOptions.getBackupCalendarEvents())
                .setBackupContacts(jobOptions.getBackupContacts())
                .setBackupOneNotes(jobOptions.getBackupOneNotes());
        // a reset drops the delta state, so the item is read in full
        pluginJob.setCustomState(pluginJob.isResetDifferentialState() ? null : sourceObject.getCustomState());

        // All listeners act under the system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, item.getName(), repository.getName(),
                        accountInfo, request.getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo))
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(new Office365JobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                        accountInfo, localJob, gr.get(JobExecution.class, context.getParentContext().getJobExecutionId()), sourceObject,
                        transporters.getSourceTransporter(), transporters.getTargetTransporter(), null, targetStorageVid))
                .setJobSavepointMetadataListener(new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService,
                        CommonConstants.HvType.OFFICE365, CommonConstants.JobType.valueOf(localJob.getType().name())));
    }

    /**
     * Known item kinds get a fixed type name, and any other item sends its class's simple name.
     */
    private static String itemType(Identifiable item) {
        return item instanceof ExchangeMailbox ? "MAILBOX" : item instanceof OneDrive ? "ONEDRIVE"
                : item instanceof SharePoint ? "SHAREPOINT" : item instanceof Team ? "TEAM" : item.getClass().getSimpleName();
    }

    /**
     * OneDrive, SharePoint and Team have their own source types, and every other item, including
     * mailboxes, is recorded as OUTLOOK.
     */
    private static BackupObject.SOURCE_TYPE sourceType(Identifiable item) {
        return item instanceof OneDrive ? BackupObject.SOURCE_TYPE.ONE_DRIVE
                : item instanceof SharePoint ? BackupObject.SOURCE_TYPE.SHARE_POINT
                : item instanceof Team ? BackupObject.SOURCE_TYPE.O365_TEAMS : BackupObject.SOURCE_TYPE.OUTLOOK;
    }

    /**
     * The job object's backup in this repository, or null before its first backup there.
     */
    private BackupObject getTargetBackup(SourceObject sourceObject, BackupRepository repository) {
        // A target that is missing, is not a backup object, or lies in another repository
        // (compared by id) yields null.
        Object target = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
        if (target instanceof BackupObject bo && bo.getRepository() != null && bo.getRepository().getId().equals(repository.getId())) {
            return bo;
        }
        return null;
    }

    /**
     * Records what the plugin reported: the backup object (found by its uuid in the repository, else created for the
     * item) with the new savepoints, as the job object's target. A run stopped before the plugin's final report
     * records nothing.
     */
    private void accountBackup(RunDataCopyResponse copyResponse, SourceObject sourceObject, String targetStorageVid, boolean stopped)
            throws Exception {
        // Only a BackupFinishedJobStateInfo that carries a backup object counts as a final report.
        // Without one, a finished run throws and a stopped run records nothing.
        JobStateInfo lastState = copyResponse.getLastPluginJobState();
        if (!(lastState instanceof BackupFinishedJobStateInfo finished) || finished.getBackupObject() == null) {
            if (!stopped) {
                throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "backup of " + sourceObject.getSourceVid()));
            }
            return;
        }
        AbstractPluginBackupObject pbo = finished.getBackupObject();
        // The backup object is saved in its own write transaction, and the savepoints are added
        // after it commits.
        BackupObject saved = gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                SourceObject local = gr.reattach(sourceObject);
                BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
                // The backup object is looked up by the plugin's uuid within this repository, so a
                // later backup to the same repository updates the same object.
                BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null, BackupObject.FIELD_UUID, pbo.getUuid(),
                        BackupObject.FIELD_REPOSITORY, repository);
                if (bo == null) {
                    Identifiable item = InventoryUtils.getExisting(gr, local.getSourceVid());
                    Job job = local.getJob();
                    // A new backup object takes its name from the current item and its job data
                    // from the source object's job, which may be null.
                    bo = new BackupObject()
                            .setUuid(pbo.getUuid())
                            .setName(item.getName())
                            .setHvType(CommonConstants.HvType.OFFICE365)
                            .setSourceType(sourceType(item))
                            .setJobUuid(job == null ? null : job.getUuid())
                            .setJobName(job == null ? null : job.getName())
                            .setIsChild(false)
                            .setIsVmTemplate(false)
                            .setStats(new BackupObjectStats());
                    bo.setCondition(Hierarchical.CONDITION.NORMAL);
                    bo.setRepository(repository);
                }
                // The plugin's last-updated time is used when present, otherwise the current time.
                bo.setUpdated(pbo.getLastUpdated() != null ? pbo.getLastUpdated() : DatetimeUtils.getCurrentDatetime());
                return (T) gr.save(bo);
            }
        });
        // The repository is loaded again, because the one inside the closure belonged to that
        // transaction.
        BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
        // When the plugin reports no savepoints, only the backup object is updated.
        if (pbo.getSavepoints() != null) {
            for (AbstractPluginSavepoint savepoint : pbo.getSavepoints()) {
                createOrUpdateSavepointOperation.addOrUpdateSavepoint(saved, savepoint, repository);
            }
        }
        String targetVid = InventoryTypeService.toVid(saved);
        // The source object's target is written only when it changed, which avoids needless saves
        // on repeated backups.
        gr.write(() -> {
            SourceObject local = gr.reattach(sourceObject);
            if (!targetVid.equals(local.getTargetVid())) {
                local.setTargetVid(targetVid);
                gr.save(local);
            }
        });
        // The caller's detached copy is updated too, so it agrees with the stored target.
        sourceObject.setTargetVid(targetVid);
    }
}
