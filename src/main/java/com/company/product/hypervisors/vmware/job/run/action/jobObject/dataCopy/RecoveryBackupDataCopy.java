/*
 * Runs the data-copy step that restores one backed-up virtual machine into a target location for a
 * RECOVERY_VMS job. run checks the job and source types, then builds a plugin ExecuteJobRequest
 * through preparePluginCall. That request carries the selected savepoint, the disk and NIC
 * mappings, the transporters, the encryption settings and the listeners. The request is handed to
 * runDataCopyCall. analyzeTargetObject then reads the final plugin state, accounts the recovered
 * VM in inventory and stores it as the job object's target, or turns a missing VM into a skip
 * reason or an error. The error flag, the run counter and the prepared VM name are instance fields
 * kept across repeated run calls on the same bean, and closeLastPluginCall reads the target vid
 * that analyzeTargetObject saved.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.context.VmDiscoverySkipReason;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.RecoveredVmInventorySkipNotifier;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a new instance, so the mutable fields below belong to one
 * instance and are not shared with other beans of this class.
 */
@Component("VmwareRecoveryBackupDataCopy")
@Scope("prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopyVmware {

    /**
     * Matches the component name above so callers can look the bean up by this constant.
     */
    public static final String BEAN_NAME = "VmwareRecoveryBackupDataCopy";

    @Autowired
    private SavepointService savepointService;
    @Autowired
    @Qualifier("VmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;
    @Autowired
    private RecoveredVmInventorySkipNotifier recoveredVmInventorySkipNotifier;

    /**
     * Overwritten after every data copy from the plugin's reasons, and passed to
     * determineProcessedDiskCount on the next run so a retry can see whether the previous attempt
     * hit a generic transporter error.
     */
    private boolean genericTransporterErrorEncountered = false;
    /**
     * Number of run attempts on this instance; incremented in run's finally block, so the first
     * call sees 0 even if an earlier attempt threw.
     */
    private int runCount = 0;
    /**
     * Set by preparePluginCall and read by resolveRecoveredVmName; it stays null until a plugin
     * call has been prepared, and then the source name is used instead.
     */
    private String preparedTargetVmName;

    /**
     * run rejects any job whose type is not in this one-element set.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);
    /**
     * Only backup objects are accepted as the source object type.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Each call makes one attempt, whether it succeeds, fails or is stopped. Any Throwable becomes
     * a failed response rather than propagating.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();

            // The plugin holder is taken from the job-level context, while the transporter
            // selection and bandwidth state come from the per-object context.
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

            SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);

            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

            // The disk count is computed before the plugin call from the previous attempt's error
            // flag, the allocated load and the attempt count, so it can differ between retries of
            // the same object.
            int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(genericTransporterErrorEncountered,
                    detectionResponse.getAllocatedLoad(), runCount);

            BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

            // The plugin request is built inside the closure passed to gr.readAndReturn.
            // preparePluginCall reattaches its entities itself, and bandwidthLimit is null when no
            // bandwidth allocation state exists.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(),
                            detectionResponse.getTargetTransporter(), executionStartTime, disksToProcess, request.getJobObjectRunListener(),
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                }
            });

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
            // The flag reflects only the latest attempt; a successful retry clears it again.
            genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);

            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // A real failure is returned without target analysis. A stopped response falls
            // through, so a VM recovered before the stop can still be accounted.
            if (!response.isOk() && !response.isStopped()) {
                return response;
            }

            // analyzeTargetObject may throw JobRunnerException, and the catch below turns that
            // into a failed response.
            String skipReason = analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            // A skip is reported only for a completed run. When the run was stopped and a skip
            // reason came back, the stopped response is returned unchanged.
            if (skipReason != null && response.isOk()) {//ok - completed
                recoveredVmInventorySkipNotifier.notifyRecoveredVmNotAccounted(jobObject, resolveRecoveredVmName(srcInfo));
                return RunJobObjectActionResponse.skipped(skipReason);
            }

            return response;
        } catch (Throwable t) {
            // A plain Throwable stays retryable. A JobActionException takes its retry flag from
            // isCanRetry, such as the one thrown for a missing encryption password.
            alerter.error(t);
            return RunJobObjectActionResponse
                    .failed(t)
                    .setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        } finally {
            // Runs on every exit path, including the early returns and the catch block.
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A fixed value that ignores the context.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A fixed value that ignores the context.
        return 2;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // Nothing is added when no plugin call was made; super still runs in every case.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            // The source object is reattached so the target vid saved by analyzeTargetObject is
            // visible here.
            sourceObject = gr.reattach(sourceObject);

            if (sourceObject.getTargetVid() != null) {
                // The target VM may be missing from inventory, in which case the plugin job keeps
                // the target it was prepared with. The cast holds for plugin jobs created by
                // preparePluginCall, which builds a BackupRecoveryJobImpl.
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null) {
                    ((BackupRecoveryJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
                                                TransporterHost sourceTransporter,
                                                TransporterHost targetTransporter,
                                                DateTime startTime, int disksToProcess, JobObjectRunListener jobObjectRunListener,
                                                @N Long bandwidthLimit) throws Exception {

        // Entities passed in from run's contexts are reattached before their relations are read.
        jobObject = gr.reattach(jobObject);
        Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);

        BackupRecoveryJobImpl pluginJob = new BackupRecoveryJobImpl();

        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
        // The target LU must exist, unlike the target VM on the next lines, and it is later cast
        // to DiscoveryItemAware and used for its discovery item.
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        //target vm can be already deleted
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware<?>) targetLu).getDiscoveryItem();
        // When the target discovery item has a proxy transporter, multi-channel processing is
        // turned off further down.
        boolean isSkipForDirectConnect = targetDi.hasProxyTransporter();

        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        // The target transporter is optional. When it is null, no transporter VM is resolved,
        // targetTransporterInfo stays null, and the volatile object listener gets a null discovery
        // item.
        ResolveTransporterVmResponse targetTransporterVmResponse = targetTransporter != null ?
                vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter) : null;
        VmwareTransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(targetTransporter, targetTransporterVmResponse.getHostInfo(), targetTransporterVmResponse.getVirtualMachine());
        }
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        // A job object without a savepoint vid passes a null savepoint id to selectSavepoint.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(),
                sourceItem, false);
        // The disk and NIC mappings are both built from the same savepoint selection and mapping
        // resolver, so they describe the same restore point.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult,
                mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult,
                mappingResolver);

        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);

        JobOptions jobOptions = job.getJobOptions();

        // The VM name comes from the job type, the naming type, the source backup name and the job
        // object's target name.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
                sourceItem.getName(), jobObject.getTargetName());

        String annotation = Lang.get("vmware.services.job.execution.annotation",
                BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        // Stored before the encryption checks below, so a later skip notice can use this name even
        // if this preparation threw afterwards.
        preparedTargetVmName = targetVmName;
        String folderMorId = null;
        // Without a target folder, folderMorId stays null in the mapping info.
        Folder folder = InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
        if (folder != null) {
            folderMorId = folder.getMorId();
        }

        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, folderMorId, vdiskMapping, vnicMapping);

        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // Thin conversion is requested only for FORCE_THIN; any other thin-disk mode sends false.
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job,
                sourceItem, false);

        // The start time is converted to the job's resolved timezone and also formatted in English
        // for the plugin.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService
                .getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobObject.getEncryptionPasswordId());
        // An encrypted savepoint that still needs a password raises an EventBecr002 alarm and
        // aborts before any plugin call, throwing a JobActionException built with false as its
        // flag.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided", new Object[0]), false);
        }
        // Encrypted backups also require the source and target transporters to pass a
        // compatibility check.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }
        // A new random UUID is set on every preparation, so each retry sends a new plugin job
        // identity. Multi-channel processing is on only when there is no proxy transporter and the
        // option is true; a null option counts as false.
        pluginJob
                .setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setTargetTransporter(targetTransporterInfo)
                .setDisksToProcess(disksToProcess)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setSourceVmTemplate(sourceItem.isVmTemplate())
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(jobOptions.getRecoveryType()))
                .setConvertToThinDisk(convertToDiskToThin)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setTransporterMode(transporterMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setEnabledMultipleChannelsProcessing(!isSkipForDirectConnect && ObjectUtils.firstNonNull(jobOptions.getEnabledMultipleChannelsProcessing(), false))
                .setChannelsPerDisk(jobOptions.getChannelsPerDisk())
                .setBackupEncryptionInfo(backupEncryptionInfo);

        // The plugin job starts from the custom state stored on the job object, and the custom
        // state listener below is given the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // All listeners and the lock service below use this one system account info.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);

        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService,
                accountInfo,
                job, null, targetDi, null,
                targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(),
                activity);
        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo,
                job, jobExecution, jobObject, sourceTransporter, targetTransporter, targetVmName, InventoryTypeService.toVid(backupRepository), null);

        // Locks taken by the plugin are owned by the job and carry the REPLICATION_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants
                .LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    //returns skip reason if no vm due to host not visible
    //throws exception if different type of No VM
    String analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo,
                               boolean wasStopped) throws JobRunnerException {
        // Only a finished backup-recovery state is examined; any other state, or none, falls
        // through and returns null.
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo finishedJob) {
            // A finished state with no recovered VM id is accepted silently only when the run was
            // stopped; otherwise it is an error naming the source.
            if (finishedJob.getRecoveredVmIdentifier() == null) {
                if (wasStopped) {
                    return null;
                }

                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm2",
                        srcInfo.getName()));
            }
            // Reattached because the job object's vids are read and its target vid may be saved
            // below.
            jobObject = gr.reattach(jobObject);

            VmDiscoverySkipReason accountSkipReason = null;
            try {
                String targetVid = jobObject.getTargetLuVid();
                // The account request pairs the recovered VM identifier with the datacenter of the
                // target LU, which is cast to DatacenterAware.
                AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        DiscoveryItemAware<VmwareDiscoveryItem> targetLu =
                                InventoryUtils.getExisting(gr, targetVid);
                        String morId = finishedJob.getRecoveredVmIdentifier();
                        return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                    }
                });
                // The discovery service returns either the accounted VM or a reason why it was
                // skipped.
                AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
                VirtualMachine vm = accountResponse.getVm();
                accountSkipReason = accountResponse.getSkipReason();
                // Storing the VM's vid as the target vid is what lets closeLastPluginCall report
                // the recovered VM to the plugin job.
                if (vm != null) {
                    vm = gr.reattach(vm);
                    jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                    gr.save(jobObject);
                }

            } catch (Throwable t) {
                // Any failure while accounting, including one inside the closure, is wrapped in
                // JobRunnerException.
                throw new JobRunnerException(t);
            }
            // This checks the job object's target vid rather than vm, so a target vid already set
            // before this call also takes this branch.
            if (jobObject.getTargetVid() != null) {
                try {
                    // The lambda needs an effectively final copy of the reassigned jobObject
                    // variable.
                    JobObject finalJobObject = jobObject;
                    gr.write(() -> {
                        JobObject jo = gr.reattach(finalJobObject);
                        // Pending edit changes are applied on a freshly reattached copy inside
                        // gr.write and then saved.
                        jo.applyEditChanges();
                        gr.save(jo);
                    });
                } catch (Exception e) {
                    throw new JobRunnerException(e);
                }
            } else {
                // Only a parent host that is not visible in the tenant becomes a skip; the message
                // gives the recovered VM name and its identifier. Every other missing-VM case is
                // an error.
                if (accountSkipReason == VmDiscoverySkipReason.PARENT_HOST_NOT_VISIBLE_IN_TENANT) {
                    return Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.skipped.host",
                            resolveRecoveredVmName(srcInfo), finishedJob.getRecoveredVmIdentifier());
                } else {
                    throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm1",
                            srcInfo.getName()));
                }
            }
        }
        // Returned when the state was not a finished recovery or when the recovered VM was
        // recorded as the target.
        return null;
    }

    private String resolveRecoveredVmName(SourceObjectInfo srcInfo) {
        // Prefers the name prepared for the plugin, which may have been changed by the naming
        // options, and falls back to the source name when none was prepared.
        return preparedTargetVmName != null ? preparedTargetVmName : srcInfo.getName();
    }
}
