/*
 * Runs one job-object step that restores a backup object as a VMware virtual machine, then finds
 * the restored VM in the inventory and links it to the job object. run reads state left by earlier
 * actions (plugin holder, transporter selection, bandwidth), builds the plugin request in
 * preparePluginCall inside a read closure, and hands it to runDataCopyCall. analyzeTargetObject
 * then turns the plugin's final state into success, a skip message or an error. The bean is
 * prototype-scoped, so the instance fields genericTransporterErrorEncountered, runCount and
 * preparedTargetVmName belong to one instance and carry over between its run calls.
 * closeLastPluginCall copies the linked target VM into the last plugin job before the base class
 * closes it.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.p2v;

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
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.AbstractDataCopyPhysical;
import com.company.product.hypervisors.physical.job.run.action.jobObject.listener.PhysicalJobPluginEventListener;
import com.company.product.hypervisors.physical.job.run.action.jobObject.mapping.p2v.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.context.VmDiscoverySkipReason;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareTransporterVmResolver;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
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

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovery backup
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RecoveryBackupDataCopy extends AbstractDataCopyPhysical {

    /**
     * Used as the component name, so a lookup by this name returns a new prototype instance that
     * carries its own run state.
     */
    public static final String BEAN_NAME = "PhysicalToVmwareRecoveryBackupDataCopy";

    @Autowired
    private SavepointService savepointService;

    /**
     * The qualified resolver is used for disk mapping, NIC mapping and choosing the config-file
     * storage.
     */
    @Autowired
    @Qualifier("PhysicalToVmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;

    /**
     * Used only when a target transporter was selected; it supplies the host and VM details of
     * that transporter inside VMware.
     */
    @Autowired
    protected VmwareTransporterVmResolver vmwareTransporterVmResolver;

    @Autowired
    protected VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    protected VmwareDiscoveryService vmwareDiscoveryService;

    /**
     * Called only when the data copy succeeded but the restored VM could not be accounted and the
     * object is reported as skipped.
     */
    @Autowired
    private RecoveredVmInventorySkipNotifier recoveredVmInventorySkipNotifier;

    //state
    private boolean genericTransporterErrorEncountered = false;
    /**
     * Incremented in run's finally block, so failed and stopped attempts count too; it is passed
     * with the error flag to determineProcessedDiskCount.
     */
    private int runCount = 0;
    /**
     * Null until preparePluginCall reaches its naming step; resolveRecoveredVmName falls back to
     * the source name while it is null.
     */
    private String preparedTargetVmName;

    //static

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.<Job.TYPE>set(
            Job.TYPE.RECOVERY_VMS
    );

    /**
     * Only backup objects are accepted as job-object sources.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.<HasTypeId>set(
            ResourceConstants.TYPE.BACKUP_OBJECT
    );

    //methods

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Any Throwable below, including failed assertions and ClassCastExceptions, ends in the
        // catch block as a failed response.
        try {
            //init
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // Both checks run before any lookup, so jobs other than RECOVERY_VMS and sources that
            // are not backup objects fail before plugin work starts.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
            // The job-level start time, not this object's start, becomes the plugin job start date
            // after conversion to the job's time zone.
            final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            // Earlier actions published this state; it is dereferenced below without a null check,
            // so transporter selection must have run first.
            final SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);

            // gather data
            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // The backup object's hypervisor type selects which plugin job service runs the copy.
            BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            JobService pluginJobService = holder.getJobService(sourceItem.getHvType());
            final JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());

            //prepare plugin request info
            int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(genericTransporterErrorEncountered, detectionResponse.getAllocatedLoad(), runCount);
            // Bandwidth state may be absent; then the plugin gets a null limit.
            final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
            // preparePluginCall reattaches entities and reads inventory, so it runs inside
            // gr.readAndReturn; the cast to T is unchecked.
            ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(jobObject, jobExecution, detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(),
                            executionStartTime, disksToProcess, request.getJobObjectRunListener(),
                            bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit());
                }
            });

            RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                    .setSrcInfo(srcInfo)
                    .setPluginRequest(pluginJobRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(jobObjectRunContext);

            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);

            // Overwritten on every run, so only the latest attempt's result influences the next
            // disk count.
            genericTransporterErrorEncountered = runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR);

            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // Failures are returned at once, but stopped runs continue so that a VM created before
            // the stop can still be linked.
            if (!response.isOk() && !response.isStopped()) return response;

            // A skip reason replaces the response only when it was ok; a stopped response stays
            // stopped even if a skip reason came back.
            String skipReason = analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped());
            if (skipReason != null && response.isOk()) {
                recoveredVmInventorySkipNotifier.notifyRecoveredVmNotAccounted(jobObject, resolveRecoveredVmName(srcInfo));
                // For example, when the host of the restored VM is not visible in the tenant, the
                // notifier gets the prepared VM name and the object is marked skipped instead of
                // ok.
                return RunJobObjectActionResponse.skipped(skipReason);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Retry is allowed for every Throwable except a JobActionException created with
            // canRetry false, such as the missing encryption password case in preparePluginCall.
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        } finally {
            // Runs on success, failure and early return alike.
            runCount++;
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight; it does not depend on the context.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // Null when no plugin call was made, in which case only the base class runs; the cast
        // assumes the last job is the one built in preparePluginCall.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            // The target vid read here may have been set by analyzeTargetObject after the plugin
            // job was built, so the job may not carry it yet.
            sourceObject =  gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                // If the VM is no longer in inventory, the target VM set during preparation is
                // left as it was.
                if (vm != null)
                    ((PhysicalToVmwareBackupRecoveryJob) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
            }
        }
        // Runs in every case, after the target VM has been updated.
        super.closeLastPluginCall(sourceObject);
    }

    //helpers

    private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution, TransporterHost sourceTransporter,
                                                TransporterHost targetTransporter, DateTime startTime, int disksToProcess, JobObjectRunListener jobObjectRunListener,
                                                @N Long bandwidthLimit) throws Exception {
        // Both entities come from outside the read closure and are reattached to the current
        // session before lazy fields are read.
        jobObject = gr.reattach(jobObject);
        jobExecution = gr.reattach(jobExecution);

        Job job = jobObject.getJob();

        //create & fill job request
        PhysicalToVmwareBackupRecoveryJob pluginJob = new PhysicalToVmwareBackupRecoveryJob();

        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        // The vid is decoded into a type and id pair; getExisting is used here, while the target
        // VM below may be absent.
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        // Null when no VM has been linked yet; then the plugin job's target VM is null.
        VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

        // Assumes the target location is DiscoveryItemAware with a VMware discovery item; any
        // other type throws and run reports a failure.
        VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        // With no target transporter, both this response and targetTransporterInfo stay null, and
        // the volatile object listener gets a null discovery item.
        ResolveTransporterVmResponse targetTransporterVmResponse =
                targetTransporter != null ? vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter) : null;

        VmwareTransporterHostInfo targetTransporterInfo = null;
        if (targetTransporter != null) {
            targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(targetTransporter,
                    targetTransporterVmResponse.getHostInfo(), targetTransporterVmResponse.getVirtualMachine());
        }

        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        // A null savepoint vid passes a null id, so the savepoint service picks the savepoint for
        // the backup object.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);


        // Disk and NIC mappings are built from the selected savepoint, so they describe the disks
        // and NICs of that restore point.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(job, jobObject, getActivityType(), spSelectionResult, mappingResolver);
        // Converts the disk map into the plugin's list form, using the job object as well as the
        // map.
        List<DiskMappingInfo> listDisk = createListDiskMappingInfoFromDiskMapping(vdiskMapping, jobObject);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

        // The repository is resolved from the selected savepoint and also goes to the event
        // listener as a vid.
        final BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);

        JobOptions jobOptions = job.getJobOptions();
        // The job's naming type decides whether the VM name comes from the source backup name or
        // the job object's target name.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
        String annotation = Lang.get("physical.services.job.execution.annotation", BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        // Saved for resolveRecoveredVmName, which uses it in skip messages and notifications after
        // the copy.
        preparedTargetVmName = targetVmName;

        String folderMorId = null;

        // The folder is optional; without it the folder morId in the mapping info is null.
        Folder folder = InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
        if (folder != null) {
            folderMorId = folder.getMorId();
        }

        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);

        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, folderMorId, listDisk, vnicMapping);

        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, job, sourceItem);
        // Only FORCE_THIN turns on thin conversion; every other thin-disk mode leaves it off.
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, job, sourceItem, false);
        // When the target discovery item has a proxy transporter, multiple-channel processing is
        // forced off whatever the job option says.
        boolean isSkipForDirectConnect = targetDi.hasProxyTransporter();
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        // An encrypted savepoint with no usable password raises an alarm and then a non-retryable
        // failure, because retrying without a password cannot succeed.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Transporter compatibility is checked only for encrypted backups.
        if (backupEncryptionInfo.isUseBackupEncryption())
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);

        // setUuid gets a new random value on every call, so each attempt sends the plugin a new
        // job identifier.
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
                .setNumberOfCpus(jobObject.getNumberOfCpus())
                .setNumberOfCores(jobObject.getNumberOfCores())
                .setMemorySize(jobObject.getMemorySize())
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSourceSavepointIdentifier(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(jobOptions.getPowerVmsOn())
                .setGenerateMac(jobOptions.getGenerateMac())
                .setConvertToThinDisk(convertToDiskToThin)
                .setNetworkAccelerationMode(networkAccelerationMode)
                .setTransporterMode(transporterMode)
                .setEncryptData(useEncryption)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setBandwidthLimit(bandwidthLimit)
                .setProfilingEnabled(jobOptions.isProfilingEnabled())
                .setEnabledMultipleChannelsProcessing(!isSkipForDirectConnect && ObjectUtils.firstNonNull(jobOptions.getEnabledMultipleChannelsProcessing(), false))
                .setChannelsPerDisk(jobOptions.getChannelsPerDisk())
                .setBackupEncryptionInfo(backupEncryptionInfo)
        ;
        // The custom state stored on the job object is passed to the plugin, and the custom state
        // listener below is built for the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        //init listeners
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo,
                job, null, targetDi, null, targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(), activity);
        PluginEventListener jel = new PhysicalJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter,
                accountInfo, job, jobExecution, jobObject, sourceTransporter, targetTransporter, InventoryTypeService.toVid(backupRepository), null
        );

        // Locks taken by the plugin are owned by the job and are recorded with the
        // REPLICATION_JOB_RUN reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

        //combine request
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobVolatileObjectListener(vol)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService)
        ;
    }

    /**
     * Returns null when the object is fine or there is nothing to check, a localized message when
     * it should be skipped, and throws in the other cases. Only a final state of
     * BackupRecoveryFinishedJobStateInfo is checked; any other final state returns null.
     */
    private String analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // instanceof already rules out null, so the null check adds nothing.
        if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
            BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
            if (finishedJob.getRecoveredVmIdentifier() == null) {
                // A stopped run that produced no VM is not an error; run then returns the stopped
                // response as it is.
                if (wasStopped) return null;
                throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
            }
            jobObject = gr.reattach(jobObject);
            VmDiscoverySkipReason accountSkipReason = null;

            try {
                final String targetVid = jobObject.getTargetLuVid();
                // The datacenter of the target location is read inside a read closure; the cast
                // assumes the target location is DatacenterAware.
                AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                        String morId = finishedJob.getRecoveredVmIdentifier();

                        return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                    }
                });

                // Accounting returns the VM found under the plugin's identifier, or a reason why
                // it was skipped.
                AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
                VirtualMachine vm = accountResponse.getVm();
                accountSkipReason = accountResponse.getSkipReason();
                if (vm != null) {
                    vm = gr.reattach(vm);
                    // The link is saved right away so that later steps and closeLastPluginCall can
                    // find the restored VM.
                    jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                    gr.save(jobObject);
                }
            } catch (Throwable t) {
                // Any failure while accounting, including ClassCastExceptions, is wrapped as a
                // JobRunnerException.
                throw new JobRunnerException(t);
            }

            // Also true when accounting returned no VM but the job object already had a target
            // vid, so in that case the existing link is kept as success.
            if (jobObject.getTargetVid() != null) {
                try {
                    final JobObject finalJobObject = jobObject;
                    // Pending edit changes are applied in a separate write transaction on a
                    // freshly reattached copy.
                    gr.write(() -> {
                        JobObject jo = gr.reattach(finalJobObject);
                        jo.applyEditChanges();
                        gr.save(jo);
                    });
                    return null; //ok
                } catch (Exception e) {
                    throw new JobRunnerException(e);
                }
            } else if (accountSkipReason == VmDiscoverySkipReason.PARENT_HOST_NOT_VISIBLE_IN_TENANT) {
                return Lang.get("physical.services.jobrunner.jo.action.backup.recovery.skipped.host",
                        resolveRecoveredVmName(srcInfo), finishedJob.getRecoveredVmIdentifier());
            } else {
                throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.backup.recovery.no.vm1", srcInfo.getName()));
            }
        }
        return null; //ok
    }

    private String resolveRecoveredVmName(SourceObjectInfo srcInfo) {
        // For example, after preparation set the VM name the skip message uses that name; if
        // preparation failed before naming, the backup object's name is used.
        return preparedTargetVmName != null ? preparedTargetVmName : srcInfo.getName();
    }
}
