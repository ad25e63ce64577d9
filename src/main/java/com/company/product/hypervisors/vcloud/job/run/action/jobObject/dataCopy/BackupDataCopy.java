/*
 * Backs up one Cloud Director VM or vApp through the VCLOUD plugin. The run checks the job type
 * and the source kind, and requires the transporters chosen by an earlier step. It takes full or
 * incremental from the backup mode state and builds the plugin request inside a read transaction
 * through preparePluginCall. preparePluginCall in turn uses getTargetBackup to continue the
 * existing backup in the same repository and createDisks to pick the disks. After the inherited
 * runDataCopyCall, a successful or stopped copy is recorded by accountBackup under a class-wide
 * lock. accountBackup writes the backup object, then its savepoints, then the source object's
 * target, whose vid is also set as the context's backup target.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.dataCopy;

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
import com.company.product.api.plugin.plugins.vmware.job.backup.BackupJobImpl;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.VcloudDiscoveryService;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.operation.CreateOrUpdateSavepointOperation;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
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
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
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
 * The data copy of a Cloud Director backup. A VM of a vApp is a vSphere VM of the backing vCenter, so the plugin
 * runs the VMware VM backup ({@link BackupJobImpl}) on it there: its disks (those the job object maps, else all) go
 * through the selected transporters into the target repository, full or incremental as the backup mode step chose,
 * with the VM's Cloud Director metadata (its vApp) in the savepoint. A vApp has no disks of its own: its savepoint
 * holds the vApp's metadata (the VMs it groups, backed up as its child job objects). The backup object and savepoints
 * the plugin reports are recorded in the repository's inventory as a Cloud Director VM or vApp backup, which becomes
 * the job object's target; the post run closes the plugin job.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractDataCopy {

    /**
     * Spring component name of this prototype-scoped action.
     */
    public static final String BEAN_NAME = "VcloudBackupDataCopy";

    /**
     * Only BACKUP jobs pass the assertSupportedJob check in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Autowired
    private CreateOrUpdateSavepointOperation createOrUpdateSavepointOperation;

    @Autowired
    private VcloudPluginDtoHelperService vcloudPluginDtoHelperService;

    @Autowired
    private VcloudDiscoveryService vcloudDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobRunContext jobRunContext = context.getParentContext();
            Job job = context.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = context.getSourceObject();
            // The source kind is read from the source vid alone. A vApp vid selects the
            // metadata-only path, and a vid that is neither a vApp nor a VM throws.
            boolean vapp = VcloudJobUtils.isVapp(sourceObject.getSourceVid());
            if (!vapp && !VcloudJobUtils.isVm(sourceObject.getSourceVid())) {
                throw new JobRunnerException("unsupported source type: " + sourceObject.getSourceVid());
            }
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
            // Without the transporters picked by the earlier selection step there is nothing to
            // copy with. The failure is returned as retryable, with a reason key, rather than
            // thrown.
            if (transporters == null) {
                return RunJobObjectActionResponse.failed().setCanRetry(true)
                        .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            SelectBackupModeResponse backupMode = context.getActionState(SelectBackupModeResponse.class);
            // When the backup mode state is missing, the copy is full. Only an explicit non-full
            // answer from that step makes it incremental.
            boolean fullBackup = backupMode == null || backupMode.isFullBackup();
            String targetStorageVid = getTargetStorageVid(context);
            JobService pluginJobService = jobRunContext.getActionState(HypervisorPluginHolder.class).getJobService(CommonConstants.HvType.VCLOUD);
            // The job start may be null, in which case preparePluginCall falls back to the current
            // time.
            DateTime jobStarted = jobRunContext.getJobRunStatistics().getJobStarted();

            // Built in a read transaction because preparePluginCall reattaches the source object
            // and job and reads the inventory and repository through gr. The values it needs from
            // outside are captured as final locals.
            ExecuteJobRequest pluginRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(request, job, targetStorageVid, transporters, fullBackup, jobStarted);
                }
            });
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest()
                    .setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(context));
            // Retry is switched off before createResponse, so the response built from copyResponse
            // carries no retry for this error.
            if (copyResponse.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
                // the differential mode step resets the tracking for the next run
                copyResponse.setRetry(false);
            }
            RunJobObjectActionResponse response = createResponse(copyResponse);
            // A stopped copy is also recorded, so savepoints the plugin finished before the stop
            // are kept.
            if (response.isOk() || response.isStopped()) {
                String targetVid;
                // one at a time: a VM's backup is noted on its vApp's
                synchronized (BackupDataCopy.class) {
                    targetVid = accountBackup(copyResponse, sourceObject, targetStorageVid, vapp, response.isStopped());
                }
                // targetVid is null only when a stopped run had no final plugin report, and the
                // context's backup target is then left unset.
                if (targetVid != null) {
                    context.setBackupTargetVid(targetVid);
                }
            }
            return response;
        } catch (Throwable t) {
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

    /**
     * The plugin job of the backup: the VM (or the vApp's metadata) on the backing vCenter. Runs in a read transaction.
     */
    private ExecuteJobRequest preparePluginCall(RunJobObjectActionRequest request, Job job, String targetStorageVid,
            SelectAndLockTransportersResponse transporters, boolean fullBackup, DateTime jobStarted) throws Exception {
        JobObjectRunContext context = request.getContext();
        SourceObject sourceObject = gr.reattach(context.getSourceObject());
        Job localJob = gr.reattach(job);
        JobOptions jobOptions = localJob.getJobOptions();
        Identifiable item = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
        // Null unless the job object already targets a backup in this very repository, in which
        // case the plugin is given that backup to continue.
        BackupObject targetBackup = getTargetBackup(sourceObject, repository);

        // Encryption applies only when the job options carry a password id. The info is then
        // flagged as in use, and the chosen transporters are validated against the job and the
        // item.
        BackupEncryptionInfo encryption = jobOptions.getEncryptionPasswordId() == null ? null
                : savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
        if (encryption != null) {
            encryption.setUseBackupEncryption(true);
            validateCompatibleTransporter(localJob, item, transporters.getSourceTransporter(), transporters.getTargetTransporter());
        }
        Object metadata;
        String identifier;
        List<PboDisk> disks;
        Vapp vapp;
        // For a VM, the plugin identifies it by its vCenter managed object id. The vApp uuid goes
        // into the metadata, or null when the VM has no vApp.
        if (item instanceof VirtualMachine vm) {
            vapp = vm.getVapp();
            identifier = vm.getMorId();
            disks = createDisks(sourceObject, vm);
            metadata = vcloudDiscoveryService.collectVmMetadata(metadataRequest(vm, localJob, encryption),
                    vapp == null ? null : vapp.getUuid());
        } else {
            // run has already limited the source to VM or vApp vids, so an item that is not a
            // VirtualMachine is cast to Vapp. Its uuid identifies it, and its disk list stays
            // empty.
            vapp = (Vapp) item;
            identifier = vapp.getUuid();
            disks = new ArrayList<>();
            metadata = vcloudDiscoveryService.collectVappMetadata(metadataRequest(vapp, localJob, encryption));
        }

        BackupJobImpl pluginJob = new BackupJobImpl()
                .setName(localJob.getName())
                .setUuid(InventoryTypeService.toVid(sourceObject) + "@" + context.getParentContext().getJobExecutionId())
                .setJobStartDate(jobStarted != null ? jobStarted : DatetimeUtils.getCurrentDatetime())
                .setSourceHostInfo(vcloudPluginDtoHelperService.toPluginType(vapp == null || vapp.getVirtualCenter() == null ? null
                        : VcloudUtils.createHostInfo(vapp.getVirtualCenter())))
                .setSourceVm(new JobObjectInfo(identifier, item.getName()))
                .setSourceVmMetadata(SerializationUtils.getSharedGsonNonPrettyInstance().toJson(metadata).getBytes(StandardCharsets.UTF_8))
                .setDisks(disks)
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, transporters.getSourceTransporter()))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, transporters.getTargetTransporter()))
                .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setTargetBackupObject(targetBackup == null ? null : new JobObjectInfo(targetBackup.getUuid(), targetBackup.getName()))
                .setFullBackup(fullBackup)
                .setBackupEncryptionInfo(encryption);
        // The source object's custom state goes to the plugin. The JobCustomStateListenerImpl
        // below is given the same source object.
        pluginJob.setCustomState(sourceObject.getCustomState());

        // All listeners of the plugin call run with the system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, item.getName(), repository.getName(),
                        accountInfo, request.getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo))
                .setJobStopListener(getPluginStopListener())
                .setJobSavepointMetadataListener(new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService,
                        CommonConstants.HvType.VCLOUD, CommonConstants.JobType.valueOf(localJob.getType().name())));
    }

    private static CreateSavepointMetadataRequest metadataRequest(Identifiable item, Job job, BackupEncryptionInfo encryption) {
        return new CreateSavepointMetadataRequest(item).setJobUuid(job.getUuid()).setJobName(job.getName())
                .setBackupEncryptionInfo(encryption);
    }

    /**
     * The job object's backup in this repository, or null before its first backup there.
     */
    private BackupObject getTargetBackup(SourceObject sourceObject, BackupRepository repository) {
        Object target = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
        // The repositories are compared by id. A target that is not a BackupObject, has no
        // repository or sits in another repository yields null, so no target backup object is
        // passed to the plugin.
        if (target instanceof BackupObject bo && bo.getRepository() != null && bo.getRepository().getId().equals(repository.getId())) {
            return bo;
        }
        return null;
    }

    /**
     * The disks the job object maps (a skipped mapping is left out), else every disk of the VM.
     */
    private List<PboDisk> createDisks(SourceObject sourceObject, VirtualMachine vm) {
        Set<String> mapped = new HashSet<>();
        Set<String> skipped = new HashSet<>();
        // Only mappings whose source vid is a virtual disk count. Each one goes into either the
        // skipped set or the mapped set.
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (cm.getSourceVid() != null && InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                (cm.isSkipped() ? skipped : mapped).add(cm.getSourceVid());
            }
        }
        List<PboDisk> disks = new ArrayList<>();
        for (VirtualDisk disk : vm.getVirtualDisks()) {
            String vid = InventoryTypeService.toVid(disk);
            // Example: a VM has disks A, B and C, A is mapped and B is skipped, so only A is kept.
            // With no mappings all three are kept. With only B skipped, A and C are kept.
            if (skipped.contains(vid) || (!mapped.isEmpty() && !mapped.contains(vid))) {
                continue;
            }
            disks.add(new PboDisk()
                    .setIdentifier(String.valueOf(disk.getIdentifier()))
                    .setName(disk.getName())
                    .setCapacityKb(disk.getCapacityInKb())
                    .setIsRoot(disks.isEmpty()));
        }
        return disks;
    }

    /**
     * Records what the plugin reported: the backup object (found by its uuid in the repository, else created as a
     * Cloud Director VM or vApp backup) with the new savepoints, as the job object's target. Returns the target's
     * vid; a run stopped before the plugin's final report records nothing.
     */
    private String accountBackup(RunDataCopyResponse copyResponse, SourceObject sourceObject, String targetStorageVid, boolean vapp,
            boolean stopped) throws Exception {
        JobStateInfo lastState = copyResponse.getLastPluginJobState();
        // A missing finished state or backup object is an error for a completed copy, but for a
        // stopped copy it simply means nothing is recorded.
        if (!(lastState instanceof BackupFinishedJobStateInfo finished) || finished.getBackupObject() == null) {
            if (!stopped) {
                throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "backup of " + sourceObject.getSourceVid()));
            }
            return null;
        }
        AbstractPluginBackupObject pbo = finished.getBackupObject();
        BackupObject saved = gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                SourceObject local = gr.reattach(sourceObject);
                BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
                // Looked up by the plugin's uuid within this repository, so later runs update the
                // same backup object instead of adding another.
                BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null, BackupObject.FIELD_UUID, pbo.getUuid(),
                        BackupObject.FIELD_REPOSITORY, repository);
                if (bo == null) {
                    Identifiable item = InventoryUtils.getExisting(gr, local.getSourceVid());
                    Job job = local.getJob();
                    // isChild is set when the job object is a ChildJobObject, as with the VMs
                    // backed up under a vApp's job object.
                    bo = new BackupObject()
                            .setUuid(pbo.getUuid())
                            .setName(item.getName())
                            .setHvType(CommonConstants.HvType.VCLOUD)
                            .setSourceType(vapp ? BackupObject.SOURCE_TYPE.VCLOUD_VAPP : BackupObject.SOURCE_TYPE.VCLOUD_VM)
                            .setJobUuid(job == null ? null : job.getUuid())
                            .setJobName(job == null ? null : job.getName())
                            .setIsChild(local instanceof ChildJobObject)
                            .setIsVmTemplate(false)
                            .setStats(new BackupObjectStats());
                    bo.setCondition(Hierarchical.CONDITION.NORMAL);
                    bo.setRepository(repository);
                }
                // The update time comes from the plugin when it reports one, and otherwise from
                // the current time.
                bo.setUpdated(pbo.getLastUpdated() != null ? pbo.getLastUpdated() : DatetimeUtils.getCurrentDatetime());
                // a VM's backup is a child backup of its vApp's, whichever of the two is recorded first
                dataCopyProcessingService.noteChildBackups(local, bo);
                return (T) gr.save(bo);
            }
        });
        // The repository is fetched again here, outside the write transaction, for the savepoint
        // operation.
        BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
        // Savepoints are added only after the backup object has been saved, and a null savepoint
        // list adds none.
        if (pbo.getSavepoints() != null) {
            for (AbstractPluginSavepoint savepoint : pbo.getSavepoints()) {
                createOrUpdateSavepointOperation.addOrUpdateSavepoint(saved, savepoint, repository);
            }
        }
        String targetVid = InventoryTypeService.toVid(saved);
        gr.write(() -> {
            SourceObject local = gr.reattach(sourceObject);
            // The source object is saved only when its target actually changes.
            if (!targetVid.equals(local.getTargetVid())) {
                local.setTargetVid(targetVid);
                gr.save(local);
            }
        });
        // Also set on the caller's source object, which is the context's own, so the rest of this
        // run sees the new target without reloading it.
        sourceObject.setTargetVid(targetVid);
        return targetVid;
    }
}
