/*
 * Backs up one EC2 instance job object through the AWS plugin and records the result in the
 * repository's inventory. run first requires the transporter selection state stored on the job
 * object context by an earlier action, and reads the backup mode state if present. It builds the
 * plugin request in a read transaction, from the instance, its region, the target repository, any
 * earlier backup object there and the volume mapping. It then runs the copy. On success or stop,
 * accountBackup writes the backup object in one transaction, adds the savepoints outside it, and
 * sets the job object's target in a second transaction.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.plugins.aws.job.backup.AwsEc2BackupJob;
import com.company.product.api.plugin.plugins.aws.job.common.InstanceInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsInstanceJobService;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobPluginEventListener;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.operation.CreateOrUpdateSavepointOperation;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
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
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The data copy of an EC2 instance backup: the plugin backs the instance up (the volumes the job
 * object maps, else all of them) through the selected transporters into the target repository,
 * full or incremental as the backup mode step chose. The backup object and savepoints it reports
 * are recorded in the repository's inventory and the backup object becomes the job object's
 * target; the post run closes the plugin job.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopy {

    public static final String BEAN_NAME = "AwsBackupDataCopy";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);
    /**
     * Only EC2 instance job objects are accepted; assertSupportedSourceType rejects any other
     * source type.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(AwsConstants.TYPE.AWS_EC2INSTANCE);

    @Autowired
    private AwsInstanceJobService awsInstanceJobService;

    /**
     * Records each savepoint the plugin reports against the saved backup object. It is called
     * after the backup object's write transaction has completed.
     */
    @Autowired
    private CreateOrUpdateSavepointOperation createOrUpdateSavepointOperation;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobRunContext jobRunContext = context.getParentContext();
            Job job = context.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = context.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            // Without the transporter state nothing is started. The failure is retryable and
            // carries a reason key instead of an exception.
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
            if (transporters == null) {
                return RunJobObjectActionResponse.failed().setCanRetry(true)
                        .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            SelectBackupModeResponse backupMode = context.getActionState(SelectBackupModeResponse.class);
            // With no backup mode state the backup is full. Only a present response whose
            // isFullBackup is false gives an incremental run.
            boolean fullBackup = backupMode == null || backupMode.isFullBackup();
            String targetStorageVid = getTargetStorageVid(context);
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            JobService pluginJobService = holder.getJobService(CommonConstants.HvType.AWS);
            // The job run's start time may be null. preparePluginCall then falls back to the
            // current time.
            DateTime jobStarted = jobRunContext.getJobRunStatistics().getJobStarted();

            // The values are passed as parameters, so the lambda captures only effectively final
            // locals. All lookups happen inside the read transaction.
            ExecuteJobRequest pluginRequest = awsInstanceJobService.read(() -> preparePluginCall(request, job, targetStorageVid,
                    transporters.getSourceTransporter(), transporters.getTargetTransporter(), fullBackup, jobStarted));
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest()
                    .setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(context));
            RunJobObjectActionResponse response = createResponse(copyResponse);
            // Accounting also runs for a stopped copy. If it throws, the catch turns an otherwise
            // successful copy into a retryable failure.
            if (response.isOk() || response.isStopped()) {
                accountBackup(copyResponse, sourceObject, targetStorageVid, response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Relative weights: the copy counts 100, and the post run that closes the plugin job counts 2.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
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
            TransporterHost sourceTransporter, TransporterHost targetTransporter, boolean fullBackup, DateTime jobStarted) throws Exception {
        JobObjectRunContext context = request.getContext();
        SourceObject sourceObject = gr.reattach(context.getSourceObject());
        Job localJob = gr.reattach(job);
        // getExisting is used because a job object must name an existing instance. The instance's
        // region supplies the source account info and the volatile object listener's ids.
        Ec2Instance instance = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        Region region = instance.getRegion();
        BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
        BackupObject targetBackup = getTargetBackup(sourceObject, repository);
        // The execution is loaded by the parent context's execution id. It also supplies the id in
        // the plugin job uuid below.
        JobExecution jobExecution = gr.get(JobExecution.class, context.getParentContext().getJobExecutionId());

        // The start date is the job run's start, so job objects of one run share it. The uuid is
        // the job object's vid plus "@" plus the execution id.
        AwsEc2BackupJob pluginJob = new AwsEc2BackupJob()
                .setName(localJob.getName())
                .setUuid(InventoryTypeService.toVid(sourceObject) + "@" + jobExecution.getId())
                .setJobStartDate(jobStarted != null ? jobStarted : DatetimeUtils.getCurrentDatetime())
                .setSourceHostInfo(awsInstanceJobService.toAccountInfo(region))
                .setSourceVm(new InstanceInfo().setInstanceId(instance.getInstanceId()).setInstanceName(instance.getName()))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, sourceTransporter))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, targetTransporter))
                .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setTargetBackupObject(targetBackup == null ? null : new JobObjectInfo(targetBackup.getUuid(), targetBackup.getName()))
                .setVolumeMapping(createVolumeMapping(sourceObject, instance))
                .setFullBackup(fullBackup);
        pluginJob.setCustomState(sourceObject.getCustomState());

        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, instance.getName(), repository.getName(),
                        accountInfo, request.getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo))
                .setJobVolatileObjectListener(new AwsJobVolatileObjectListener(volatileObjectService, runAsService, accountInfo, localJob,
                        region.getDiscoveryItem().getId(), region.getUuid(), activity))
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(new AwsJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService,
                        alerter, accountInfo, localJob, jobExecution, sourceObject, sourceTransporter, targetTransporter, null, targetStorageVid))
                .setJobSavepointMetadataListener(new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService,
                        CommonConstants.HvType.AWS, CommonConstants.JobType.valueOf(localJob.getType().name())));
    }

    /**
     * The job object's backup in this repository, or null before its first backup there.
     */
    private BackupObject getTargetBackup(SourceObject sourceObject, BackupRepository repository) {
        // The target vid is looked up only when set. A backup object in another repository is not
        // reused: a job object last backed up to repository A and now targeting B gets null here.
        Object target = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
        if (target instanceof BackupObject bo && bo.getRepository() != null && bo.getRepository().getId().equals(repository.getId())) {
            return bo;
        }
        return null;
    }

    /**
     * Volume name to whether it is backed up: the volumes the job object maps (a skipped mapping
     * is left out), else every volume of the instance.
     */
    private Map<String, Boolean> createVolumeMapping(SourceObject sourceObject, Ec2Instance instance) {
        // A LinkedHashMap keeps the component mappings' order, or the instance's volume order. A
        // repeated volume name keeps the value of its last put.
        Map<String, Boolean> mapping = new LinkedHashMap<>();
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            // Mappings whose source is missing or is not a Volume are ignored, for example
            // mappings of other component types.
            if (cm.getSourceVid() != null && InventoryUtils.get(gr, cm.getSourceVid()) instanceof Volume volume) {
                // A skipped mapping stays in the map with the value false.
                mapping.put(volume.getName(), !cm.isSkipped());
            }
        }
        // The fallback applies only when no mapping resolved to a volume at all. If both volumes
        // of an instance are mapped and skipped, the result is {a: false, b: false} and no volume
        // is added as true.
        if (mapping.isEmpty() && instance.getVolumes() != null) {
            for (Volume volume : instance.getVolumes()) {
                mapping.put(volume.getName(), true);
            }
        }
        return mapping;
    }

    /**
     * Records what the plugin reported: the backup object (found by its uuid in the repository,
     * else created for the instance) with the new savepoints, as the job object's target. A run
     * stopped before the plugin's final report records nothing.
     */
    private void accountBackup(RunDataCopyResponse copyResponse, SourceObject sourceObject, String targetStorageVid, boolean stopped)
            throws Exception {
        JobStateInfo lastState = copyResponse.getLastPluginJobState();
        // Without a finished report naming a backup object, a stopped run records nothing. A run
        // that was not stopped is an error, which run reports as a retryable failure.
        if (!(lastState instanceof BackupFinishedJobStateInfo finished) || finished.getBackupObject() == null) {
            if (!stopped) {
                throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "backup of " + sourceObject.getSourceVid()));
            }
            return;
        }
        AbstractPluginBackupObject pbo = finished.getBackupObject();
        // A one-element array carries the saved entity out of the write lambda, which cannot
        // assign a local variable.
        BackupObject[] saved = new BackupObject[1];
        gr.write(() -> {
            SourceObject local = gr.reattach(sourceObject);
            BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
            // The existing backup object is matched on both uuid and repository. The same uuid in
            // another repository leads to a new object here.
            BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null, BackupObject.FIELD_UUID, pbo.getUuid(),
                    BackupObject.FIELD_REPOSITORY, repository);
            if (bo == null) {
                Ec2Instance instance = InventoryUtils.getExisting(gr, local.getSourceVid());
                Job job = local.getJob();
                bo = new BackupObject()
                        .setUuid(pbo.getUuid())
                        .setName(instance.getName())
                        .setHvType(CommonConstants.HvType.AWS)
                        .setSourceType(BackupObject.SOURCE_TYPE.VM_BACKUP)
                        .setJobUuid(job == null ? null : job.getUuid())
                        .setJobName(job == null ? null : job.getName())
                        .setIsChild(false)
                        .setIsVmTemplate(false)
                        .setStats(new BackupObjectStats());
                // Condition and repository are set only on a new object; an existing one keeps its
                // own.
                bo.setCondition(Hierarchical.CONDITION.NORMAL);
                bo.setRepository(repository);
            }
            // The update time is set on new and existing objects alike: the plugin's last update,
            // else now.
            bo.setUpdated(pbo.getLastUpdated() != null ? pbo.getLastUpdated() : DatetimeUtils.getCurrentDatetime());
            saved[0] = gr.save(bo);
        });
        // The repository is loaded again outside the write transaction, for the savepoint
        // operation that follows.
        BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
        if (pbo.getSavepoints() != null) {
            // Savepoints are added one by one after the backup object has been saved, so each
            // refers to a persisted object. A null list adds none.
            for (AbstractPluginSavepoint savepoint : pbo.getSavepoints()) {
                createOrUpdateSavepointOperation.addOrUpdateSavepoint(saved[0], savepoint, repository);
            }
        }
        String targetVid = InventoryTypeService.toVid(saved[0]);
        gr.write(() -> {
            SourceObject local = gr.reattach(sourceObject);
            // The second transaction saves the job object only when its target actually changes.
            if (!targetVid.equals(local.getTargetVid())) {
                local.setTargetVid(targetVid);
                gr.save(local);
            }
        });
        // The caller's detached copy is updated too, so later steps of the same run see the new
        // target without reloading it.
        sourceObject.setTargetVid(targetVid);
    }
}
