/*
 * Runs the data copy of a physical machine backup job object. run checks the job type and that the
 * source is a physical machine, and reads the transporters and backup mode that earlier steps
 * stored in the context. It builds the plugin request in a read transaction and runs the copy
 * through the physical plugin's job service. It accounts for the backup when the copy finished or
 * was stopped. Subclasses supply the accepted job types, the kind of backup object and the plugin
 * job with what to back up; preparePluginCall fills in everything else. Any failure is reported to
 * the alerter and returned as a retryable failed response.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.physical.job.backup.PhysicalBackupJob;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractBackupDataCopy;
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
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Base of the data copies that back a physical machine up through the transporter (agent) installed on it: its disks
 * (a machine backup) or the chosen files and folders (a file-level backup) go into the target repository, full or
 * incremental as the backup mode step chose, with the machine's configuration kept in the savepoint. The backup
 * object and savepoints the plugin reports are recorded in the repository's inventory and the backup object becomes
 * the job object's target; the post run closes the plugin job.
 */
public abstract class AbstractBackupDataCopyPhysical extends AbstractBackupDataCopy {

    /**
     * The job types run accepts; assertSupportedJob checks the context's job against this set
     * before any other work.
     */
    protected abstract Set<Job.TYPE> getSupportedJobTypes();

    /**
     * The kind of backup object the copy makes.
     */
    protected abstract BackupObject.SOURCE_TYPE getSourceType();

    /**
     * The plugin job with what it backs up of the machine (disks or paths); the rest is filled in here. Runs in a read
     * transaction.
     */
    protected abstract PhysicalBackupJob createPluginJob(SourceObject sourceObject, PhysicalMachine machine) throws Exception;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobRunContext jobRunContext = context.getParentContext();
            Job job = context.getJob();
            assertSupportedJob(job, getSupportedJobTypes());
            SourceObject sourceObject = context.getSourceObject();
            // Any other item behind the source vid throws here, and the catch below turns that
            // into a retryable failure.
            if (!(InventoryUtils.get(gr, sourceObject.getSourceVid()) instanceof PhysicalMachine)) {
                throw new JobRunnerException("unsupported source type: " + sourceObject.getSourceVid());
            }
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
            // Missing transporter state means the selection step has not stored its result. The
            // object fails as retryable, with a localized reason instead of an exception.
            if (transporters == null) {
                return RunJobObjectActionResponse.failed().setCanRetry(true)
                        .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            SelectBackupModeResponse backupMode = context.getActionState(SelectBackupModeResponse.class);
            // Without a stored backup mode the copy is full; only a mode that says otherwise makes
            // it incremental.
            boolean fullBackup = backupMode == null || backupMode.isFullBackup();
            String targetStorageVid = getTargetStorageVid(context);
            // The start time may be null; preparePluginCall then uses the current time for the
            // plugin job's start date.
            DateTime jobStarted = jobRunContext.getJobRunStatistics().getJobStarted();
            // preparePluginCall reattaches entities and loads others through gr, so it must run
            // inside this read transaction; the values it needs are captured beforehand.
            ExecuteJobRequest pluginRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(request, job, targetStorageVid, transporters.getSourceTransporter(),
                            transporters.getTargetTransporter(), fullBackup, jobStarted);
                }
            });
            // The job-level HypervisorPluginHolder state must be present, since its physical job
            // service is fetched without a null check.
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest()
                    .setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest)
                    .setPluginJobService(jobRunContext.getActionState(HypervisorPluginHolder.class).getJobService(CommonConstants.HvType.PHYSICAL))
                    .setContext(context));
            RunJobObjectActionResponse response = createResponse(copyResponse);
            // A stopped copy is still accounted, flagged as stopped, so whatever the plugin
            // reported is recorded; a failed copy records nothing.
            if (response.isOk() || response.isStopped()) {
                accountBackup(copyResponse, sourceObject, targetStorageVid, response.isStopped(), CommonConstants.HvType.PHYSICAL, getSourceType());
            }
            return response;
        } catch (Throwable t) {
            // Every Throwable, including checks such as assertSupportedJob, ends as a retryable
            // failed response after the alerter sees it.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    private ExecuteJobRequest preparePluginCall(RunJobObjectActionRequest request, Job job, String targetStorageVid,
            TransporterHost sourceTransporter, TransporterHost targetTransporter, boolean fullBackup, DateTime jobStarted) throws Exception {
        JobObjectRunContext context = request.getContext();
        // The source object and job come from the run context, outside this transaction, so they
        // are reattached before their associations are read.
        SourceObject sourceObject = gr.reattach(context.getSourceObject());
        Job localJob = gr.reattach(job);
        JobOptions jobOptions = localJob.getJobOptions();
        PhysicalMachine machine = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
        // May be null; the plugin then gets no target backup object.
        BackupObject targetBackup = getTargetBackup(sourceObject, repository);
        JobExecution jobExecution = gr.get(JobExecution.class, context.getParentContext().getJobExecutionId());

        // encrypted only when the job names a password
        BackupEncryptionInfo encryption = jobOptions.getEncryptionPasswordId() == null ? null
                : savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
        // Only with a password id is encryption switched on and the transporters checked for
        // compatibility with the job and machine.
        if (encryption != null) {
            encryption.setUseBackupEncryption(true);
            validateCompatibleTransporter(localJob, machine, sourceTransporter, targetTransporter);
        }
        // The plugin job id is the source object's vid plus "@" plus the execution id. For
        // example, vid X in execution 42 gives "X@42", so each execution of each object gets its
        // own id.
        PhysicalBackupJob pluginJob = createPluginJob(sourceObject, machine)
                .setName(localJob.getName())
                .setUuid(InventoryTypeService.toVid(sourceObject) + "@" + jobExecution.getId())
                .setJobStartDate(jobStarted != null ? jobStarted : DatetimeUtils.getCurrentDatetime())
                .setSourceMachine(new JobObjectInfo(machine.getUuid(), machine.getName()))
                .setSourceMachineMetadata(createMetadata(machine))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, sourceTransporter))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, targetTransporter))
                .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setTargetBackupObject(targetBackup == null ? null : new JobObjectInfo(targetBackup.getUuid(), targetBackup.getName()))
                .setFullBackup(fullBackup)
                .setBackupEncryptionInfo(encryption);
        // The source object's custom state goes to the plugin, and the custom state listener below
        // is given the same source object.
        pluginJob.setCustomState(sourceObject.getCustomState());

        // The progress and custom state listeners act under the system account, not the job
        // owner's.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // Job.TYPE is mapped to CommonConstants.JobType by name, so a job type without a
        // same-named constant makes valueOf throw.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, machine.getName(), repository.getName(),
                        accountInfo, request.getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo))
                .setJobStopListener(getPluginStopListener())
                .setJobSavepointMetadataListener(new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService,
                        CommonConstants.HvType.PHYSICAL, CommonConstants.JobType.valueOf(localJob.getType().name())));
    }

    /**
     * The machine's configuration kept with the savepoint: its names, system, firmware, processors and memory.
     */
    private static byte[] createMetadata(PhysicalMachine machine) {
        // A LinkedHashMap keeps insertion order, so the JSON keys appear in the order they are
        // put.
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("name", machine.getName());
        metadata.put("hostName", machine.getHostName());
        metadata.put("osName", machine.getOsName());
        metadata.put("osVersion", machine.getOsVersion());
        metadata.put("biosType", machine.getBiosType());
        metadata.put("coreCount", machine.getCoreCount());
        metadata.put("memorySize", machine.getMemorySize());
        // Serialized as compact JSON and stored as UTF-8 bytes in the plugin job's source machine
        // metadata.
        return SerializationUtils.getSharedGsonNonPrettyInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8);
    }
}
