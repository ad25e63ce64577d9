/*
 * Runs the RECOVERY_VMS job-object action for backup-object sources and reports it as a
 * RunJobObjectActionResponse that never throws. run checks the job and source types, takes the
 * locked transporters from the object context's action state and the plugin holder from the job
 * context, builds the plugin request inside a closure, and runs the data copy. For ok or stopped
 * results, analyzeRecoveredVm then maps the plugin's final state onto the job object.
 * getTargetHost is shared by request building and by the post-copy lookup, so both resolve the
 * same host. Errors become a failed response whose retry flag depends on whether they are
 * JobActionException.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.HypervBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.HypervBackupRecoveryJob;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping.AbstractMappingResolver;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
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
 * Recovers a Hyper-V VM from a savepoint of its backup onto a Hyper-V host: the plugin writes the
 * savepoint's disks through the selected transporters into the VM the job object targets, or into
 * a new VM named as the job says, in the folder the object names. The VM the plugin reports
 * becomes the job object's target (the host's discovery item is refreshed when the inventory does
 * not know it yet). An encrypted savepoint without its password raises an alarm and is not
 * retried. The post run closes the plugin job with the recovered VM.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopyHyperv {

    /**
     * Name the prototype-scoped component is registered under; prototype scope gives each lookup a
     * new instance.
     */
    public static final String BEAN_NAME = "HypervRecoveryBackupDataCopy";

    /**
     * Only recovery-of-VMs jobs pass assertSupportedJob; any other type fails the action.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);
    /**
     * Only backup-object sources pass assertSupportedSourceType.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Chooses the savepoint from the job object's savepoint id and the backup object.
     */
    @Autowired
    private SavepointService savepointService;

    /**
     * Refreshes the target host's discovery item when the recovered VM is not yet in the
     * inventory.
     */
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    /**
     * Every exception is caught and turned into a failed response. Retry is refused only for a
     * JobActionException that itself says no: a missing password gives JobActionException(...,
     * false), a failed action with canRetry false; any other Throwable, such as a
     * NullPointerException, gives canRetry true.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobRunContext jobRunContext = context.getParentContext();
            Job job = context.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = context.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
            // Without transporters in the action state nothing is prepared; the failure is marked
            // retryable.
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
            if (transporters == null) {
                return RunJobObjectActionResponse.failed().setCanRetry(true)
                        .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            // The plugin's job service is picked by the backup object's hypervisor type.
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());
            // May be null; preparePluginCall then falls back to the current time for the plugin
            // job's start date.
            DateTime jobStarted = jobRunContext.getJobRunStatistics().getJobStarted();
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

            // The closure captures the transporters and start time read above and returns the
            // prepared request to this method.
            ExecuteJobRequest pluginRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(request, jobExecution, transporters.getSourceTransporter(),
                            transporters.getTargetTransporter(), jobStarted);
                }
            });
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest()
                    .setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(context));
            // Failed copies skip the analysis; a stopped one is still analyzed so a VM the plugin
            // reported is recorded. An exception from analyzeRecoveredVm reaches the catch below
            // and replaces this response with a failure.
            RunJobObjectActionResponse response = createResponse(copyResponse);
            if (response.isOk() || response.isStopped()) {
                analyzeRecoveredVm(copyResponse, sourceObject, response.isStopped());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    /**
     * Run weight 100 against the post-run weight 2 below, so the run counts fifty times as much.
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
     * The plugin job of the recovery. Runs in a read transaction.
     */
    private ExecuteJobRequest preparePluginCall(RunJobObjectActionRequest request, JobExecution jobExecution,
            TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime jobStarted) throws Exception {
        // Every later read goes through the returned object, not the one held by the context.
        SourceObject jobObject = gr.reattach(request.getContext().getSourceObject());
        Job job = jobObject.getJob();
        JobOptions jobOptions = job.getJobOptions();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // A savepoint vid that fromVid cannot parse yields a null id for selectSavepoint, which
        // then decides.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        SavepointSelectionResponse selection = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
        Savepoint savepoint = selection.getSavepoint();
        // a federated repository keeps the savepoint in one of its members
        BackupRepository repository = sourceItem.getRepository();
        if (repository.isFederatedRepository() && savepoint.getActualRepositoryId() != null) {
            // Only a federated repository with an actual repository id on the savepoint is
            // replaced; otherwise the backup object's repository is used.
            repository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
        }

        // The password id comes from the job object here, not from the job options as in flash
        // boot.
        BackupEncryptionInfo encryption = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, jobObject.getEncryptionPasswordId());
        // An encrypted savepoint still needing a password raises an alarm and fails with canRetry
        // false, so run reports it as not retryable.
        if (encryption.isUseBackupEncryption() && encryption.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Both transporters are checked because this copy runs through a source and a target
        // transporter.
        if (encryption.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }

        // A target vid that resolves to something other than a VM, or to nothing, leaves targetVm
        // null and a new VM is named below.
        VirtualMachine targetVm = InventoryUtils.get(gr, jobObject.getTargetVid()) instanceof VirtualMachine vm ? vm : null;
        HypervHost targetHost = getTargetHost(jobObject, targetVm);
        // No host from the target location or the target VM: a non-retryable failure naming the
        // source.
        if (targetHost == null) {
            throw new JobActionException(Lang.get("hyperv.services.jobrunner.jo.action.replication.no.target", sourceItem.getName()), false);
        }
        // Recovering into an existing VM keeps that VM's name; otherwise the name comes from the
        // job type, naming type, source name and object's target name.
        String targetVmName = targetVm != null ? targetVm.getName()
                : jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(),
                        jobObject.getTargetName());

        // A fresh random UUID per call; the start date uses jobStarted, or the current time when
        // it is null, converted to the job's timezone.
        HypervBackupRecoveryJob pluginJob = new HypervBackupRecoveryJob()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(DatetimeUtils.toTimezone(jobStarted != null ? jobStarted : DatetimeUtils.getCurrentDatetime(), job.resolveTimezone()))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, sourceTransporter))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, targetTransporter))
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceSavepointIdentifier(savepoint.getUuid())
                .setBackupEncryptionInfo(encryption)
                .setTargetHost(targetHost.getName())
                .setTargetPath(jobObject.getTargetStoragePath())
                .setTargetVm(targetVm == null ? null : new JobObjectInfo(targetVm.getUuid(), targetVm.getName()))
                .setTargetVmName(targetVmName)
                .setVnicMapping(dataCopyProcessingService.createNicMappingForRecovery(jobObject, selection, new AbstractMappingResolver() { }))
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac());
        // Hands the job object's stored custom state to the plugin; the custom-state listener gets
        // the same object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // Listeners run under a system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName,
                        accountInfo, request.getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo))
                .setJobStopListener(getPluginStopListener());
    }

    /**
     * The host of the object's target location (a host, or a folder of a host), else the host of
     * the VM the object targets.
     */
    private HypervHost getTargetHost(SourceObject jobObject, VirtualMachine targetVm) {
        // Order of resolution: a target location that is a host wins, then a folder's host, then
        // the target VM's host. For example, a target location vid of a folder on host H gives H
        // even when the target VM lives on another host; a null location and a null VM give null.
        Object targetLu = jobObject.getTargetLuVid() == null ? null : InventoryUtils.get(gr, jobObject.getTargetLuVid());
        if (targetLu instanceof HypervHost host) {
            return host;
        }
        if (targetLu instanceof Path path) {
            return path.getHost();
        }
        return targetVm == null ? null : targetVm.getHost();
    }

    /**
     * Records the VM the plugin recovered as the object's target and applies the object's pending
     * edit changes. A completed run without a VM is an error; a stopped one records nothing.
     */
    private void analyzeRecoveredVm(RunDataCopyResponse copyResponse, SourceObject sourceObject, boolean stopped) throws JobRunnerException {
        // Other final state types, or none, record nothing. Unlike flash boot, this method never
        // changes the runtime status; its exceptions go back to run.
        JobStateInfo lastState = copyResponse.getLastPluginJobState();
        if (!(lastState instanceof HypervBackupRecoveryFinishedJobStateInfo finished)) {
            return;
        }
        String vmUuid = finished.getRecoveredVmIdentifier();
        // No VM reported: a stopped run records nothing, a completed one fails with the source vid
        // in the message.
        if (vmUuid == null) {
            if (stopped) {
                return;
            }
            throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.recovery.no.vm", String.valueOf(sourceObject.getSourceVid())));
        }
        try {
            // A miss triggers one refresh of the target host's discovery item and a second lookup
            // by the same UUID.
            VirtualMachine vm = gr.getByUuid(VirtualMachine.class, vmUuid);
            if (vm == null) {
                HypervDiscoveryItem targetDi = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        SourceObject local = gr.reattach(sourceObject);
                        VirtualMachine targetVm = InventoryUtils.get(gr, local.getTargetVid()) instanceof VirtualMachine v ? v : null;
                        // Host is resolved exactly as when the request was built, from the
                        // object's current target location or VM.
                        HypervHost host = getTargetHost(local, targetVm);
                        HypervDiscoveryItem di = host == null ? null : host.getDiscoveryItem();
                        // loaded here: the refresh reads it after this session closed
                        gr.initialize(di);
                        return (T) di;
                    }
                });
                if (targetDi != null) {
                    // discovers the VMs the host has now, the recovered one among them
                    hypervDiscoveryService.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(targetDi));
                    vm = gr.getByUuid(VirtualMachine.class, vmUuid);
                }
            }
            // Still unknown after the refresh, or no host to refresh: fails with the VM's UUID in
            // the message.
            if (vm == null) {
                throw new JobRunnerException(Lang.get("hyperv.services.jobrunner.jo.action.recovery.no.vm", vmUuid));
            }
            String vmVid = InventoryTypeService.toVid(vm);
            // Target vid and pending edit changes are saved together in one write closure.
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                local.setTargetVid(vmVid);
                local.applyEditChanges();
                gr.save(local);
            });
        } catch (JobRunnerException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * The plugin job is closed with the VM the object now targets.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // Only a recovery plugin job with a non-null source object is updated; otherwise the base
        // class closes the job unchanged.
        if (getLastPluginJob() instanceof HypervBackupRecoveryJob recoveryJob && sourceObject != null) {
            try {
                gr.read(() -> {
                    SourceObject local = gr.reattach(sourceObject);
                    // A target vid that is null or not a VM leaves the target VM set when the call
                    // was prepared.
                    if (local.getTargetVid() != null && InventoryUtils.get(gr, local.getTargetVid()) instanceof VirtualMachine vm) {
                        recoveryJob.setTargetVm(new JobObjectInfo(vm.getUuid(), vm.getName()));
                    }
                });
            } catch (Exception e) {
                // A failed read is reported and swallowed so the base class still closes the
                // plugin call.
                alerter.error(e);
            }
        }
        // Reached on every path, so the last plugin call is always closed.
        super.closeLastPluginCall(sourceObject);
    }
}
