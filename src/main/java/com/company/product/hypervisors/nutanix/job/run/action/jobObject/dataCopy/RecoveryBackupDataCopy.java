/*
 * Runs the repository recovery of one job object as a data-copy action. run checks the job and
 * object types and the locked transporters, builds the plugin request inside a read transaction,
 * hands it to the inherited runDataCopyCall, and then passes the VM id from the plugin's finished
 * state to NutanixRecoveryTargetService.accountRecoveredVm. preparePluginCall resolves the
 * savepoint, its repository and its encryption, and takes the target cluster, VM and container
 * from that same target service, so the repository and tape recoveries choose targets the same
 * way. closeLastPluginCall reads the object's target back into the last plugin job before the
 * inherited close runs.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.NutanixBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.NutanixBackupRecoveryJob;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovers a Nutanix AHV VM from a savepoint of its backup onto a Nutanix cluster: the plugin writes the savepoint's
 * disks through the selected transporters into the VM the job object targets, or into a new VM named as the job
 * says, in the storage container the object names. The VM the plugin reports becomes the job object's target. An
 * encrypted savepoint without its password raises an alarm and is not retried. The post run closes the plugin job
 * with the recovered VM.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopy {

    public static final String BEAN_NAME = "NutanixRecoveryBackupDataCopy";

    /**
     * Only recovery-VMs jobs are accepted; run checks this with assertSupportedJob before it reads
     * anything else.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);

    /**
     * Only backup-object job objects are accepted; run checks this with assertSupportedSourceType.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Autowired
    private SavepointService savepointService;

    /**
     * Shared with the tape recovery, so both resolve the target VM, cluster and container and
     * record the recovered VM through the same code.
     */
    @Autowired
    private NutanixRecoveryTargetService recoveryTargetService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobRunContext jobRunContext = context.getParentContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = context.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
            // The transporter selection response is kept in the object's action state. When it is
            // absent, the copy cannot start, so the object fails as retryable instead of throwing.
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
            if (transporters == null) {
                return RunJobObjectActionResponse.failed().setCanRetry(true)
                        .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            // Here the backup object is needed only for its hypervisor type, which picks the
            // plugin job service below.
            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            DateTime jobStarted = jobRunContext.getJobRunStatistics().getJobStarted();
            // preparePluginCall reattaches the source object, which needs the session that
            // readAndReturn opens. The closure's generic result is cast to the request type.
            ExecuteJobRequest pluginRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(request, transporters.getSourceTransporter(), transporters.getTargetTransporter(), jobStarted);
                }
            });
            // The plugin job runs through the holder's job service for the backup's hypervisor
            // type. The response carries the last plugin job state, which is read below.
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest()
                    .setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest)
                    .setPluginJobService(jobRunContext.getActionState(HypervisorPluginHolder.class).getJobService(sourceItem.getHvType()))
                    .setContext(context));
            RunJobObjectActionResponse response = createResponse(copyResponse);
            // A stopped run is recorded too: if the plugin reports a VM, that VM still becomes the
            // target, and accountRecoveredVm returns quietly when a stopped run reports none. A
            // failed response, or a final state of another type, leaves the target unchanged.
            if ((response.isOk() || response.isStopped())
                    && copyResponse.getLastPluginJobState() instanceof NutanixBackupRecoveryFinishedJobStateInfo finished) {
                recoveryTargetService.accountRecoveredVm(finished.getRecoveredVmIdentifier(), sourceObject, response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weights: 100 for the copy against 2 for the post run.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    /**
     * The plugin job of the recovery. Runs in a read transaction.
     */
    private ExecuteJobRequest preparePluginCall(RunJobObjectActionRequest request, TransporterHost sourceTransporter,
            TransporterHost targetTransporter, DateTime jobStarted) throws Exception {
        // Reattached to this read session so that its job, options and ids can be read.
        SourceObject jobObject = gr.reattach(request.getContext().getSourceObject());
        Job job = jobObject.getJob();
        JobOptions jobOptions = job.getJobOptions();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        // selectSavepoint receives the Long part of the decoded savepoint vid, or null when the
        // vid does not decode.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        Savepoint savepoint = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false).getSavepoint();
        // a federated repository keeps the savepoint in one of its members
        BackupRepository repository = sourceItem.getRepository();
        // When the savepoint names no actual repository, the federated repository itself is sent
        // to the plugin.
        if (repository.isFederatedRepository() && savepoint.getActualRepositoryId() != null) {
            repository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
        }
        BackupEncryptionInfo encryption = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, jobObject.getEncryptionPasswordId());
        // A savepoint that needs a password the object does not supply raises the alarm event and
        // fails with canRetry false, because a retry would meet the same missing password.
        if (encryption.isUseBackupEncryption() && encryption.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // The source and target transporters are checked for compatibility only when the savepoint
        // is encrypted.
        if (encryption.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }
        // The target VM is null when recovering into a new VM, so the cluster must then come from
        // the object's target location. With neither, the object fails without retry.
        VirtualMachine targetVm = recoveryTargetService.getTargetVm(jobObject);
        NutanixCluster cluster = recoveryTargetService.getTargetCluster(jobObject, targetVm);
        if (cluster == null) {
            throw new JobActionException(Lang.get("services.inventory.cannot.find", "target cluster of " + sourceItem.getName()), false);
        }
        // An existing target VM keeps its own name. Otherwise the name is built from the job type,
        // the naming option, the source name and the object's target name.
        String targetVmName = targetVm != null ? targetVm.getName()
                : jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(),
                        jobObject.getTargetName());
        // Each call gets a fresh random uuid for the plugin job. The start date falls back to now
        // when the run statistics have no start, and is converted to the job's timezone.
        NutanixBackupRecoveryJob pluginJob = new NutanixBackupRecoveryJob()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(DatetimeUtils.toTimezone(jobStarted != null ? jobStarted : DatetimeUtils.getCurrentDatetime(), job.resolveTimezone()))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, sourceTransporter))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, targetTransporter))
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceSavepointIdentifier(savepoint.getUuid())
                .setBackupEncryptionInfo(encryption)
                .setTargetCluster(NutanixRecoveryTargetService.toPluginCluster(cluster))
                .setTargetStorageContainer(recoveryTargetService.getTargetStorageContainer(jobObject))
                .setTargetVm(targetVm == null ? null : new JobObjectInfo(targetVm.getUuid(), targetVm.getName()))
                .setTargetVmName(targetVmName)
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac());
        // The object's stored custom state is passed into the plugin job.
        pluginJob.setCustomState(jobObject.getCustomState());
        // Both listeners below get the same system account info.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName,
                        accountInfo, request.getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo))
                .setJobStopListener(getPluginStopListener());
    }

    /**
     * The plugin job is closed with the VM the object now targets.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // Before the inherited close, the plugin job's target VM is set to the VM the object now
        // targets, which after accountRecoveredVm is the recovered one. The pattern match skips
        // this when the last plugin job is of another type or absent.
        if (getLastPluginJob() instanceof NutanixBackupRecoveryJob recoveryJob && sourceObject != null) {
            try {
                gr.read(() -> {
                    VirtualMachine vm = recoveryTargetService.getTargetVm(gr.reattach(sourceObject));
                    if (vm != null) {
                        recoveryJob.setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                    }
                });
            } catch (Exception e) {
                // A failure to read the target is only reported, so the inherited close still
                // runs.
                alerter.error(e);
            }
        }
        super.closeLastPluginCall(sourceObject);
    }
}
