/*
 * Runs one backup job object through the Hyper-V plugin in three phases. First, run checks the job
 * type and the source. It then collects what earlier steps left as action states: the
 * transporters, the backup mode, and, through preparePluginCall, the differential mode.
 * preparePluginCall builds the plugin request in a read transaction, and runDataCopyCall executes
 * it. Finally, for a run that ended OK or stopped, accountBackup stores the reported backup object
 * and its savepoints in write transactions and sets that object as the source object's target,
 * both in the store and in the context.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervBackupJob;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.operation.CreateOrUpdateSavepointOperation;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The data copy of a Hyper-V VM backup: the plugin backs the VM's disks (those the job object maps,
 * else all of them) up through the selected transporters into the target repository, full or
 * incremental as the backup mode step chose, with the VM's metadata kept in the savepoint. The
 * backup object and savepoints the plugin reports are recorded in the repository's inventory and
 * the backup object becomes the job object's target. A change tracking error is not retried as
 * it is (the next run resets the tracking); the post run closes the plugin job.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopyHyperv {

    /**
     * This is the name the prototype bean is registered under. Each lookup returns a new instance
     * with its own injected quiescingService.
     */
    public static final String BEAN_NAME = "HypervBackupDataCopy";

    /**
     * This is the only job type passed to assertSupportedJob at the start of run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    /**
     * Supplies the VM metadata that preparePluginCall serialises into the plugin job.
     */
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    /**
     * Adds each savepoint the plugin reports under the saved backup object, or updates it if it is
     * already there.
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
            // Only a VM source can be backed up. Any other vid type throws, and the catch below
            // turns that into a retryable failure.
            if (!InventoryTypeService.isVm(sourceObject.getSourceVid())) {
                throw new JobRunnerException("unsupported source type: " + sourceObject.getSourceVid());
            }
            // The transporters were selected and locked by an earlier step. If their state is
            // missing, the object fails as retryable with a localized reason key, before the
            // plugin is ever called.
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
            if (transporters == null) {
                return RunJobObjectActionResponse.failed().setCanRetry(true)
                        .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            SelectBackupModeResponse backupMode = context.getActionState(SelectBackupModeResponse.class);
            // Without a backup mode state the copy is full. For example, a missing
            // SelectBackupModeResponse gives true. Only a state that reports a non-full backup
            // makes the copy incremental.
            boolean fullBackup = backupMode == null || backupMode.isFullBackup();
            // The target repository's vid is used twice: to build the plugin request and to find
            // the repository again when the backup is recorded.
            String targetStorageVid = getTargetStorageVid(context);
            // The plugin holder is state of the parent job run context, so all objects of the run
            // share it.
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            JobService pluginJobService = holder.getJobService(CommonConstants.HvType.HYPERV);
            // This value may be null. preparePluginCall then uses the current time as the plugin
            // job's start date.
            DateTime jobStarted = jobRunContext.getJobRunStatistics().getJobStarted();

            // The request is built inside a read transaction because preparePluginCall reattaches
            // and reads inventory entities. The unchecked cast returns the result as an
            // ExecuteJobRequest.
            ExecuteJobRequest pluginRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(request, job, targetStorageVid, transporters.getSourceTransporter(),
                            transporters.getTargetTransporter(), fullBackup, jobStarted);
                }
            });
            // The plugin job runs with the listeners set in the request, so progress, custom
            // state, stop and savepoint metadata all reach the services those listeners were
            // given.
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest()
                    .setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(context));
            // This check runs before createResponse so that the retry turned off on the copy
            // response carries into the action response.
            if (copyResponse.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
                prohibitRetryOnDifferentialError(context, copyResponse);
            }
            RunJobObjectActionResponse response = createResponse(copyResponse);
            // A stopped run still goes through accountBackup, which records the backup only when
            // the plugin's last state carries one. A failed run records nothing here.
            if (response.isOk() || response.isStopped()) {
                String targetVid = accountBackup(copyResponse, sourceObject, targetStorageVid, response.isStopped());
                // targetVid is null only for a stopped run with no final backup report. In that
                // case the context keeps its previous backup target.
                if (targetVid != null) {
                    context.setBackupTargetVid(targetVid);
                }
            }
            return response;
        } catch (Throwable t) {
            // Failures in the plugin call or in the recording of the backup, including the
            // JobRunnerExceptions thrown above, all end here as retryable failures.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The relative weight of this run is 100, against 3 for the Hyper-V transporter selection
        // step.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The post run, which closes the plugin job, has a light weight of 2.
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
        JobOptions jobOptions = localJob.getJobOptions();
        VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
        // This is null when the object has no backup in the chosen repository yet. The plugin job
        // then names no target backup object.
        BackupObject targetBackup = getTargetBackup(sourceObject, repository);
        // The job execution's id forms part of the plugin job uuid built below.
        JobExecution jobExecution = gr.get(JobExecution.class, context.getParentContext().getJobExecutionId());

        // encrypted only when the job names a password
        BackupEncryptionInfo encryption = jobOptions.getEncryptionPasswordId() == null ? null
                : savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
        // An encrypted backup turns on the backup encryption flag and checks the VM and both
        // transporters for compatibility. An unencrypted job skips that check.
        if (encryption != null) {
            encryption.setUseBackupEncryption(true);
            validateCompatibleTransporter(localJob, vm, sourceTransporter, targetTransporter);
        }
        // This state is left by SelectDifferentialMode and is dereferenced below without a null
        // check. That step must run before this copy; otherwise building the request throws, and
        // the object fails as retryable.
        GetDifferentialModeResponse differentialMode = context.getActionState(GetDifferentialModeResponse.class);
        JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
        // app-aware processing needs a job mode other than NONE and the flag on the job object; ignoring errors needs VSS_IGNORE_ERRORS
        boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && Boolean.TRUE.equals(sourceObject.getAppAwareEnabled());
        // The encryption info goes into the metadata request as well as onto the plugin job, and
        // the metadata is sent as compact JSON in UTF-8 bytes.
        HypervMetadata metadata = hypervDiscoveryService.collectVmMetadata(new CreateSavepointMetadataRequest(vm)
                .setJobUuid(localJob.getUuid())
                .setJobName(localJob.getName())
                .setBackupEncryptionInfo(encryption));

        // The plugin job uuid joins the source object's vid and the execution id with '@'. For
        // example, vid X and execution 42 give X@42, so every execution of every object has its
        // own uuid. The app-aware ignore-errors flag can be true only when app-aware processing
        // itself is on.
        HypervBackupJob pluginJob = new HypervBackupJob()
                .setName(localJob.getName())
                .setUuid(InventoryTypeService.toVid(sourceObject) + "@" + jobExecution.getId())
                .setJobStartDate(jobStarted != null ? jobStarted : DatetimeUtils.getCurrentDatetime())
                .setSourceHost(vm.getHost() == null ? null : vm.getHost().getName())
                .setSourceVm(new JobObjectInfo(vm.getUuid(), vm.getName()))
                .setSourceVmMetadata(SerializationUtils.getSharedGsonNonPrettyInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8))
                .setDisks(createDisks(sourceObject, vm))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, sourceTransporter))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, targetTransporter))
                .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setTargetBackupObject(targetBackup == null ? null : new JobObjectInfo(targetBackup.getUuid(), targetBackup.getName()))
                .setFullBackup(fullBackup)
                .setBackupEncryptionInfo(encryption)
                .setSkipSwap(context.isSkipSwap())
                .setDifferentialTrackingMode(differentialMode.getDifferentialTrackingMode())
                .setDifferentialTrackingFallbackAction(differentialMode.getDifferentialTrackingFallbackAction())
                .setResetDifferentialTracking(differentialMode.isResetHypervisorBeforeRun())
                .setAppAware(useAppAware)
                .setAppAwareIgnoreErrors(useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode));
        // The custom state stored by the last run is handed back to the plugin.
        // SelectDifferentialMode clears it when a data consistency check is on, so the plugin then
        // receives null.
        pluginJob.setCustomState(sourceObject.getCustomState());

        // All listeners act under the system account. The savepoint metadata listener maps the job
        // type by name onto CommonConstants.JobType, which must hold a constant with the same name
        // or valueOf throws.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, vm.getName(), repository.getName(),
                        accountInfo, request.getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo))
                .setJobStopListener(getPluginStopListener())
                .setJobSavepointMetadataListener(new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService,
                        CommonConstants.HvType.HYPERV, CommonConstants.JobType.valueOf(localJob.getType().name())));
    }

    /**
     * The job object's backup in this repository, or null before its first backup there.
     */
    private BackupObject getTargetBackup(SourceObject sourceObject, BackupRepository repository) {
        // A target that is missing, is not a backup object, or belongs to another repository
        // (compared by repository id) gives null.
        Object target = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
        if (target instanceof BackupObject bo && bo.getRepository() != null && bo.getRepository().getId().equals(repository.getId())) {
            return bo;
        }
        return null;
    }

    /**
     * The disks the job object maps (a skipped mapping is left out), else every disk of the VM.
     */
    private List<PboDisk> createDisks(SourceObject sourceObject, VirtualMachine vm) {
        // Only component mappings whose source vid is a virtual disk count. For example, on a VM
        // with disks A, B and C, mapping A and skipping B yields only A. Skipping B alone, with
        // nothing mapped, yields A and C.
        Set<String> mapped = new HashSet<>();
        Set<String> skipped = new HashSet<>();
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (cm.getSourceVid() != null && InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                (cm.isSkipped() ? skipped : mapped).add(cm.getSourceVid());
            }
        }
        List<PboDisk> disks = new ArrayList<>();
        // A VM without a disk list gives an empty list.
        if (vm.getVirtualDisks() != null) {
            for (VirtualDisk disk : vm.getVirtualDisks()) {
                String vid = InventoryTypeService.toVid(disk);
                if (skipped.contains(vid) || (!mapped.isEmpty() && !mapped.contains(vid))) {
                    continue;
                }
                // The first disk added is marked as root, whatever its place in the VM's list. If
                // the first disk is left out, the next disk kept becomes the root.
                disks.add(new PboDisk()
                        .setIdentifier(disk.getUuid())
                        .setName(disk.getName())
                        .setCapacityKb(disk.getCapacityInKb())
                        .setIsRoot(disks.isEmpty())
                        .setControllerType(disk.getController()));
            }
        }
        return disks;
    }

    /**
     * Records what the plugin reported: the backup object (found by its uuid in the repository,
     * else created for the VM) with the new savepoints, as the job object's target. A run stopped
     * before the plugin's final report records nothing (null).
     */
    private String accountBackup(RunDataCopyResponse copyResponse, SourceObject sourceObject, String targetStorageVid, boolean stopped)
            throws Exception {
        JobStateInfo lastState = copyResponse.getLastPluginJobState();
        // Without a finished state that carries a backup object, a run that was not stopped throws
        // to run's catch. A stopped run returns null.
        if (!(lastState instanceof BackupFinishedJobStateInfo finished) || finished.getBackupObject() == null) {
            if (!stopped) {
                throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "backup of " + sourceObject.getSourceVid()));
            }
            return null;
        }
        AbstractPluginBackupObject pbo = finished.getBackupObject();
        // The lookup and the save happen in one write transaction. The match uses the plugin's
        // uuid within this repository only, so the same uuid in another repository leads to a new
        // object.
        BackupObject saved = gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                SourceObject local = gr.reattach(sourceObject);
                BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
                BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null, BackupObject.FIELD_UUID, pbo.getUuid(),
                        BackupObject.FIELD_REPOSITORY, repository);
                // A new backup object takes its name from the VM and its job uuid and name from
                // the source object's job, left null when there is no job.
                if (bo == null) {
                    VirtualMachine vm = InventoryUtils.getExisting(gr, local.getSourceVid());
                    Job job = local.getJob();
                    bo = new BackupObject()
                            .setUuid(pbo.getUuid())
                            .setName(vm.getName())
                            .setHvType(CommonConstants.HvType.HYPERV)
                            .setSourceType(BackupObject.SOURCE_TYPE.VM_BACKUP)
                            .setJobUuid(job == null ? null : job.getUuid())
                            .setJobName(job == null ? null : job.getName())
                            .setIsChild(false)
                            .setIsVmTemplate(false)
                            .setStats(new BackupObjectStats());
                    // A newly created object starts in NORMAL condition and belongs to the target
                    // repository.
                    bo.setCondition(Hierarchical.CONDITION.NORMAL);
                    bo.setRepository(repository);
                }
                // For a found or a new object, the updated time is taken from the plugin, or set
                // to now when the plugin reports none.
                bo.setUpdated(pbo.getLastUpdated() != null ? pbo.getLastUpdated() : DatetimeUtils.getCurrentDatetime());
                return (T) gr.save(bo);
            }
        });
        // The repository is fetched again outside the write transaction so it can be handed to the
        // savepoint operation.
        BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
        if (pbo.getSavepoints() != null) {
            for (AbstractPluginSavepoint savepoint : pbo.getSavepoints()) {
                // Each savepoint is added or updated first. Its NICs are then linked in a separate
                // write, one for each savepoint.
                Savepoint sp = createOrUpdateSavepointOperation.addOrUpdateSavepoint(saved, savepoint, repository);
                // each of the point's adapters is on the network the VM's adapter of its MAC was on when it was backed up
                gr.write(() -> {
                    VirtualMachine vm = InventoryUtils.getExisting(gr, gr.reattach(sourceObject).getSourceVid());
                    // A point's NIC takes the network of the first VM adapter whose MAC equals the
                    // NIC identifier and that has a network. A NIC with no such adapter keeps its
                    // network vid unchanged.
                    for (Nic nic : gr.reattach(sp).getVirtualNics()) {
                        vm.getVirtualNics().stream().filter(n -> n.getMac().equals(nic.getIdentifier()) && n.getNetwork() != null).findFirst()
                                .ifPresent(n -> gr.save(nic.setNetworkVid(InventoryTypeService.toVid(n.getNetwork()))));
                    }
                });
            }
        }
        // The stored source object is saved only when its target differs, so a later backup into
        // the same object writes nothing.
        String targetVid = InventoryTypeService.toVid(saved);
        gr.write(() -> {
            SourceObject local = gr.reattach(sourceObject);
            if (!targetVid.equals(local.getTargetVid())) {
                local.setTargetVid(targetVid);
                gr.save(local);
            }
        });
        // The context's own source object is set too, so its target matches the one just stored.
        sourceObject.setTargetVid(targetVid);
        return targetVid;
    }
}
