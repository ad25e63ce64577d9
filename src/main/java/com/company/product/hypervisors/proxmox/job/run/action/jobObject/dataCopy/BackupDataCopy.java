/*
 * run checks the job and source, then takes the transporter and backup-mode results that earlier
 * actions stored in the job object's context. It builds the plugin request in one gr.readAndReturn
 * call through preparePluginCall, which uses createDisks for the disk list. The request goes to
 * runDataCopyCall, its result becomes the action response, and only an ok or stopped response is
 * passed to accountBackup. A missing transporter result, or any Throwable along the way, ends in a
 * failed response that allows a retry.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.backup.ProxmoxBackupJob;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractBackupDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The data copy of a Proxmox VE VM backup: the plugin backs the VM's disks (those the job object maps, else all of
 * them) up from its node through the selected transporters into the target repository, full or incremental as the
 * backup mode step chose, with the savepoint metadata of the job. The backup object and savepoints the plugin reports
 * are recorded in the repository's inventory and the backup object becomes the job object's target; the post run
 * closes the plugin job.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractBackupDataCopy {

    public static final String BEAN_NAME = "ProxmoxBackupDataCopy";

    /**
     * Only BACKUP; assertSupportedJob checks the job against this set before the source object is
     * looked at.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobRunContext jobRunContext = context.getParentContext();
            Job job = context.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = context.getSourceObject();
            // Only a VM source is copied; any other vid throws, and the catch below turns that
            // into a failed, retryable response.
            if (!InventoryTypeService.isVm(sourceObject.getSourceVid())) {
                throw new JobRunnerException("unsupported source type: " + sourceObject.getSourceVid());
            }
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
            // When no SelectAndLockTransportersResponse is stored in this object's context, the
            // action fails with a retry allowed and a reason key from Lang.toKey, instead of
            // throwing.
            if (transporters == null) {
                return RunJobObjectActionResponse.failed().setCanRetry(true)
                        .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            SelectBackupModeResponse backupMode = context.getActionState(SelectBackupModeResponse.class);
            // A missing backup-mode result counts as a full backup; only a stored response whose
            // isFullBackup() is false gives an incremental run.
            boolean fullBackup = backupMode == null || backupMode.isFullBackup();
            String targetStorageVid = getTargetStorageVid(context);
            // The plugin's JobService comes from the HypervisorPluginHolder stored in the
            // job-level context, not the object context. If no holder is stored, this call throws
            // and ends in the catch.
            JobService pluginJobService = jobRunContext.getActionState(HypervisorPluginHolder.class).getJobService(CommonConstants.HvType.PROXMOX);
            // May be null; preparePluginCall then stamps the plugin job with the current time.
            DateTime jobStarted = jobRunContext.getJobRunStatistics().getJobStarted();

            // Everything preparePluginCall reattaches and reads happens inside this single
            // closure; the values taken from the context above are passed in as arguments.
            ExecuteJobRequest pluginRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(request, job, targetStorageVid, transporters.getSourceTransporter(),
                            transporters.getTargetTransporter(), fullBackup, jobStarted);
                }
            });
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest()
                    .setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(context));
            RunJobObjectActionResponse response = createResponse(copyResponse);
            // A stopped copy is accounted too, with its stopped flag passed to accountBackup; a
            // failed copy is returned without accounting.
            if (response.isOk() || response.isStopped()) {
                accountBackup(copyResponse, sourceObject, targetStorageVid, response.isStopped(),
                        CommonConstants.HvType.PROXMOX, BackupObject.SOURCE_TYPE.VM_BACKUP);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // The throwable is reported through alerter and also carried in the response, which
            // allows a retry.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Weight 100 for the copy, against 3 for transporter selection, so most of a backup
        // object's run weight sits in this action.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The post run weighs 2 for every context.
        return 2;
    }

    /**
     * The plugin job of the backup. Runs in a read transaction.
     */
    private ExecuteJobRequest preparePluginCall(RunJobObjectActionRequest request, Job job, String targetStorageVid,
            TransporterHost sourceTransporter, TransporterHost targetTransporter, boolean fullBackup, DateTime jobStarted) throws Exception {
        JobObjectRunContext context = request.getContext();
        // The source object and job are reattached before any of their fields are read below.
        SourceObject sourceObject = gr.reattach(context.getSourceObject());
        Job localJob = gr.reattach(job);
        JobOptions jobOptions = localJob.getJobOptions();
        VirtualMachine vm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // The VM's host and that host's discovery item supply the node name, address, port,
        // username and password of the source host info. The host's API id names the source node.
        ProxmoxHost node = vm.getHost();
        ProxmoxDiscoveryItem di = node.getDiscoveryItem();
        BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
        // May be null, and then the plugin job gets no target backup object.
        BackupObject targetBackup = getTargetBackup(sourceObject, repository);
        JobExecution jobExecution = gr.get(JobExecution.class, context.getParentContext().getJobExecutionId());

        // encrypted only when the job names a password
        BackupEncryptionInfo encryption = jobOptions.getEncryptionPasswordId() == null ? null
                : savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
        // With encryption on, the flag is set on the info, and the transporters are checked
        // against the job and VM before the plugin job is built.
        if (encryption != null) {
            encryption.setUseBackupEncryption(true);
            validateCompatibleTransporter(localJob, vm, sourceTransporter, targetTransporter);
        }
        // The uuid joins the source object's vid and the execution id, as in vid@42 for execution
        // 42, so each run of each object gets its own plugin job uuid.
        ProxmoxBackupJob pluginJob = new ProxmoxBackupJob()
                .setName(localJob.getName())
                .setUuid(InventoryTypeService.toVid(sourceObject) + "@" + jobExecution.getId())
                .setJobStartDate(jobStarted != null ? jobStarted : DatetimeUtils.getCurrentDatetime())
                .setSourceHostInfo(new ProxmoxHypervisorHostInfo(node.getName(), node.getHostNameOrIp(), di.getPort(),
                        di.getUsername(), di.getPassword()))
                .setSourceNode(node.getApiHostId())
                .setSourceVm(new JobObjectInfo(String.valueOf(vm.getVmId()), vm.getName()))
                .setSourceVmMetadata(virtualMachineService.collectVmMetadata(new CreateSavepointMetadataRequest(vm)
                        .setJobUuid(localJob.getUuid()).setJobName(localJob.getName()).setBackupEncryptionInfo(encryption)))
                .setDisks(createDisks(sourceObject, vm))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, sourceTransporter))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, targetTransporter))
                .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setTargetBackupObject(targetBackup == null ? null : new JobObjectInfo(targetBackup.getUuid(), targetBackup.getName()))
                .setFullBackup(fullBackup)
                .setBackupEncryptionInfo(encryption);
        // a data consistency check reads the VM whole: the change tracking state is not handed on (the switch goes off once
        // the run succeeds, ApplyJobEditChanges)
        pluginJob.setCustomState(Boolean.TRUE.equals(sourceObject.getDataConsistencyCheckEnabled()) ? null : sourceObject.getCustomState());

        // One system account backs the progress, custom-state and event listeners.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // Progress is labelled with the VM and repository names and forwarded to the request's job
        // object run listener, and the custom-state listener is given the source object. Savepoint
        // metadata is tagged with the Proxmox type and the job type looked up by name, so the
        // job's Job.TYPE constant must exist by that name in CommonConstants.JobType, or valueOf
        // throws.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, vm.getName(), repository.getName(),
                        accountInfo, request.getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo))
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(new ProxmoxJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                        accountInfo, localJob, jobExecution, sourceObject,
                        sourceTransporter, targetTransporter, null, targetStorageVid))
                .setJobSavepointMetadataListener(new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService,
                        CommonConstants.HvType.PROXMOX, CommonConstants.JobType.valueOf(localJob.getType().name())));
    }

    /**
     * The disks the job object maps (a skipped mapping is left out), else every valid disk of the VM.
     */
    private List<PboDisk> createDisks(SourceObject sourceObject, VirtualMachine vm) {
        // Only mappings whose source vid is a virtual disk count, and each goes to skipped or
        // mapped by its skip flag. A disk with one skipped and one kept mapping lands in both sets
        // and is excluded.
        Set<String> mapped = new HashSet<>();
        Set<String> skipped = new HashSet<>();
        for (ComponentMapping cm : sourceObject.getComponentMappings()) {
            if (cm.getSourceVid() != null && InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                (cm.isSkipped() ? skipped : mapped).add(cm.getSourceVid());
            }
        }
        List<PboDisk> disks = new ArrayList<>();
        // A VM with a null disk list yields an empty list.
        if (vm.getVirtualDisks() != null) {
            for (VirtualDisk disk : vm.getVirtualDisks()) {
                String vid = InventoryTypeService.toVid(disk);
                // Only an explicit false marks a disk invalid, so a null valid flag keeps it. With
                // mappings for A and B where A is skipped, over disks A, B and C, only B is kept;
                // with no kept mappings, every valid disk that is not skipped is kept.
                if (Boolean.FALSE.equals(disk.getValid()) || skipped.contains(vid) || (!mapped.isEmpty() && !mapped.contains(vid))) {
                    continue;
                }
                // The first disk that passes the filter, in the VM's disk order, becomes the root:
                // if disk A is filtered out and B kept, B is the root.
                disks.add(new PboDisk()
                        .setIdentifier(disk.getUuid())
                        .setName(disk.getName())
                        .setCapacityKb(disk.getCapacityInKb())
                        .setIsRoot(disks.isEmpty()));
            }
        }
        // May be empty when every disk is filtered out or the VM has none.
        return disks;
    }
}
