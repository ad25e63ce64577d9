/*
 * Runs a flash boot of a VM from a backup object, or discards such a booted VM, as one step of a
 * job run. It builds a VmBootJobImpl plugin request and hands it to the inherited data-copy call.
 * The action set through setAction decides whether run boots or discards, and whether the cleanup
 * step discards after the main run. Both paths go through runFlashBootExecute, which builds the
 * request with preparePluginCall, sets the runtime status and runs the call. It then uses one of
 * the two analyzeTargetObject overloads, either to account the recovered VM in inventory or to
 * drop it after a discard. preparePluginCall stores the target VM name for later use, so each
 * instance carries state for one run.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.flash.VmBootJobImpl;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.VmDiscoverySkipReason;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.RecoveryMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobObjectService;
import com.company.product.services.job.management.core.JobObjectServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.HostExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.RecoveredVmInventorySkipNotifier;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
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
 * Prototype scope makes Spring create a new instance for each lookup, which the per-run fields
 * action and preparedTargetVmName depend on.
 */
@Component(FlashBootDataCopy.BEAN_NAME)
@Scope("prototype")
public class FlashBootDataCopy extends AbstractDataCopyVmware implements SupportsCleanupJoRun {

    public static final String BEAN_NAME = "VmwareFlashBootDataCopy";
    @Autowired
    private SavepointService savepointService;
    /**
     * Resolves the disk and NIC mappings and the storage for the VM config file when the plugin
     * request is built.
     */
    @Autowired
    @Qualifier("VmwareRecoveryMappingResolver")
    private RecoveryMappingResolver mappingResolver;
    @Autowired
    private JobService jobService;
    @Autowired
    private JobObjectService jobObjectService;
    @Autowired
    private RecoveredVmInventorySkipNotifier recoveredVmInventorySkipNotifier;
    /**
     * Null until preparePluginCall runs; resolveRecoveredVmName falls back to the source object's
     * name while it is null.
     */
    private String preparedTargetVmName;

    /**
     * FLASH_BOOT only boots and DISCARD only destroys. FLASH_BOOT_WITH_DISCARD boots in run and
     * then discards in runCleanupAfterMainRun.
     */
    public enum ACTION {
        FLASH_BOOT,
        DISCARD,
        FLASH_BOOT_WITH_DISCARD
    }

    /**
     * runFlashBootExecute asserts against these sets, so only FLASH_BOOT jobs whose source is a
     * BACKUP_OBJECT are accepted.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.FLASH_BOOT);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(
            ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Must be set before run, runCleanupAfterMainRun or postRun; a switch on a null enum throws
     * NullPointerException.
     */
    private ACTION action;

    public void setAction(ACTION action) {
        this.action = action;
    }

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        // FLASH_BOOT_WITH_DISCARD boots here just like FLASH_BOOT; its discard is left to
        // runCleanupAfterMainRun.
        switch (action) {
            case FLASH_BOOT:
            case FLASH_BOOT_WITH_DISCARD:
                response = runFlashBootExecute(request, false);
                break;
            case DISCARD:
                response = runFlashBootExecute(request, true);
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        return response;
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(final RunJobObjectActionRequest request) {
        RunJobObjectActionResponse response;
        // Only FLASH_BOOT_WITH_DISCARD does work during cleanup; the two single-purpose actions
        // report skipped.
        switch (action) {
            case FLASH_BOOT: {
                response = RunJobObjectActionResponse.skipped();
                break;
            }
            case DISCARD: {
                response = RunJobObjectActionResponse.skipped();
                break;
            }
            case FLASH_BOOT_WITH_DISCARD: {
                try {
                    // The override of closeLastPluginCall below first records the current target
                    // VM on the last plugin job and then calls the inherited close. Any error is
                    // reported to alerter and swallowed, so the discard still runs.
                    closeLastPluginCall(request.getContext().getSourceObject());
                } catch (Exception e) {
                    alerter.error(e);
                }
                // Runs the same path as DISCARD. Its response is returned even if one of the
                // surrounding close calls fails.
                response = runFlashBootExecute(request, true);
                try {
                    closeLastPluginCall(request.getContext().getSourceObject());
                } catch (Exception e) {
                    alerter.error(e);
                }
                break;
            }
            default:
                throw new FeatureNotSupportedException();
        }
        return response;
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        // FLASH_BOOT_WITH_DISCARD is not listed, so it falls to the default branch and throws
        // FeatureNotSupportedException.
        switch (action) {
            case FLASH_BOOT:
            case DISCARD:
                return super.postRun(request);
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Shared boot and discard path; discard selects the destroy variant. Any Throwable is reported
     * and turned into a failed response with setCanRetry(false).
     */
    private RunJobObjectActionResponse runFlashBootExecute(final RunJobObjectActionRequest request, final boolean discard) {
        try {
            final JobRunContext jobRunContext = request.getParentContext();
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            final Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            //job object from current plugin job run context is detached, need to reatach it
            final JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);
            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

            // Booting always proceeds. A discard proceeds only when a target VM VID is recorded,
            // or when the status is RUNNING_VM or DISCARDING. Example: discard with no target VID
            // and status FAILED goes to the else branch and returns skipped without calling the
            // plugin.
            if (!discard || jobObject.getTargetVid() != null || isBootedVm(jobObject)) { //if vm was not  flash booted and not in discarding state - discard NOOP
                final DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
                final HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

                final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
                final BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

                // The request is built inside the closure given to gr.readAndReturn. The unchecked
                // cast returns the ExecuteJobRequest as the generic T.
                ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() throws Exception {
                        return (T) preparePluginCall(jobObject, jobExecution, executionStartTime,
                                request.getJobObjectRunListener(), discard);
                    }
                });

                // The status is set before the plugin call: DISCARDING for a discard and STARTING
                // for a boot.
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, discard ? JobObjectRuntimeInfo.STATUS.DISCARDING : JobObjectRuntimeInfo.STATUS.STARTING);

                // The plugin job service is picked by the hypervisor type of the source backup
                // object.
                final RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
                        .setSrcInfo(srcInfo)
                        .setPluginRequest(pluginJobRequest)
                        .setPluginJobService(holder.getJobService(sourceItem.getHvType()))
                        .setContext(jobObjectRunContext);
                RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
                RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
                // Ok and stopped responses both go on to inspect the plugin's last job state; any
                // other outcome only updates the status below.
                if (response.isOk() || response.isStopped()) {
                    if (discard) {
                        analyzeTargetObject(runDataCopyResponse, jobObject);
                    } else {
                        // A non-null skip reason replaces an Ok response with a skipped one and
                        // triggers the not-accounted notice. A stopped response is returned as it
                        // is.
                        String skipReason = analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo, response.isStopped(), jobObjectRunContext);
                        if (skipReason != null && response.isOk()) {
                            recoveredVmInventorySkipNotifier.notifyRecoveredVmNotAccounted(jobObject, resolveRecoveredVmName(srcInfo));
                            response = RunJobObjectActionResponse.skipped(skipReason);
                        }
                    }
                } else {
                    // A failed discard with no target VM recorded stays DISCARDING, so isBootedVm
                    // still lets a later discard through. Any other failure is marked FAILED.
                    if (discard && jobObject.getTargetVid() == null) {
                        jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
                    } else {
                        jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                    }
                }
                return response;
            } else {
                return RunJobObjectActionResponse.skipped();
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The main run weighs 100, against 2 for both post-run and cleanup.
        return 100;
    }

    /**
     * Assembles the VmBootJobImpl from the job options, the selected savepoint and its repository,
     * the transporters, the target location and the mappings. It then wraps the job with progress,
     * custom-state, stop, event and lock listeners. Side effects: it sets preparedTargetVmName and
     * may attach a host lock.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject,
            JobExecution jobExecution,
            DateTime startTime,
            JobObjectRunListener jobObjectRunListener,
            boolean discard) throws Exception {
        jobObject = gr.reattach(jobObject);
        jobExecution = gr.reattach(jobExecution);

        final Job job = jobObject.getJob();
        JobOptions jobOptions = job.getJobOptions();

        VmBootJobImpl pluginJob = new VmBootJobImpl();

        final BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // When fromVid returns null, null is passed as the savepoint id to selectSavepoint;
        // otherwise the Long part of the pair is passed.
        final Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        final SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint((spInfo == null ? null : spInfo.getTwo()), sourceItem, false);
        BackupRepository backupRepository = getSourceRecoveryRepository(sourceItem, spSelectionResult);
        TransporterHost sourceTransporter = backupRepository.getTransporterHost();
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
        TransporterHostInfo targetTransporterInfo = null;
        // A proxy transporter is sent only when one is configured and it differs from the
        // repository's transporter. Example: proxy id 5 and source transporter id 5 leave
        // targetTransporterInfo null.
        if ((jobOptions.getProxyTransporterHost() != null) && !jobOptions.getProxyTransporterHost().getId().equals(sourceTransporter.getId())) {
            targetTransporterInfo = PluginDtoHelperService.toPluginType(gr, jobOptions.getProxyTransporterHost());
        }
        final Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
        // The target location must exist, but the target VM may be absent; a null targetItem
        // becomes setTargetVm(null) below.
        final Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        final VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

        // The target location is cast to DiscoveryItemAware with a VmwareDiscoveryItem; any other
        // kind of object throws ClassCastException here.
        final VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu).getDiscoveryItem();
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);
        // Only a free ESX host gets an exclusive lock, with reason FLASH_BOOT, attached to the
        // target host info.
        if (targetLu instanceof EsxHost && ((EsxHost) targetLu).isFreeEsx()) {
            targetHostInfo.setLock(HostExclusiveLock.createLock(lockService, (EsxHost) targetLu, LockingConstants.LOCK_REASON.FLASH_BOOT));
        }

        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(
                job,
                jobObject,
                getActivityType(),
                spSelectionResult,
                mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(
                jobObject,
                spSelectionResult,
                mappingResolver);

        // The name is derived from the job type, the naming type, the source object's name and the
        // job object's target name.
        final String targetVmName = jobOperationUtilityService.createTargetObjectName(
                job.getType(), jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());
        // The annotation carries the application name and the current time in timestamp format 10.
        final String annotation = Lang.get("vmware.services.job.execution.annotation",
                BrandingResolver.getApplicationName(),
                RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

        // Kept so that skip messages and not-accounted notices can name the VM that was booted.
        preparedTargetVmName = targetVmName;

        // Powers on when PowerVmsOn is TRUE (null counts as false) or when any VM verification
        // type other than NONE is set. Example: PowerVmsOn null with verification NONE gives
        // false.
        final boolean powerVmOn = (Boolean.TRUE.equals(jobOptions.getPowerVmsOn()) || jobOptions.getVmVerificationType()
                != JobOptions.VM_VERIFICATION_TYPE.NONE);

        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);
        // The folder is optional; without one, a null folder MorId goes into the mapping info.
        String targetVmFolderMorId = null;
        Folder folder = InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
        if (folder != null) {
            targetVmFolderMorId = folder.getMorId();
        }

        final BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId,
                targetVmFolderMorId, vdiskMapping, vnicMapping
        );

        // The start time is converted to the job's timezone. It is used both as the start date
        // and, formatted in English, as the formatted start date.
        final DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // A new random UUID is made on each call, so a boot and a later discard send different
        // UUIDs.
        final String uuid = UUID.randomUUID().toString();

        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());
        // An encrypted savepoint that needs a password raises a BECR002 alarm and aborts the
        // request. An encrypted one that needs no password must pass the transporter compatibility
        // check.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobRunnerException("Feature does not support");
        }
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, null);
        }
        // setDestroy(discard) decides between booting and destroying. The recovery type is always
        // SYNTHETIC, whatever the job options say.
        pluginJob.setName(job.getName())
                .setInitialAnnotation(annotation)
                .setUuid(uuid)
                .setJobStartDate(jobStart)
                .setSourceTransporter(sourceTransporterInfo)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, backupRepository, false))
                .setTargetHostInfo(targetHostInfo)
                .setBackupObjectUuid(sourceItem.getUuid())
                .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
                .setMappingInfo(mappingInfo)
                .setTargetVmName(targetVmName)
                .setSavepointUuid(spSelectionResult.getSavepoint().getUuid())
                .setPowerVmOn(powerVmOn)
                .setGenerateMac(jobOptions.getGenerateMac())
                .setRecoveryType(PluginDtoHelperService.toPluginType(JobOptions.RECOVERY_TYPE.SYNTHETIC))
                .setDestroy(discard)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setProxyTransporter(targetTransporterInfo)
                .setBackupEncryptionInfo(backupEncryptionInfo);

        // The job object's stored custom state is handed to the plugin job; csl is the listener
        // that takes state updates for that job object.
        pluginJob.setCustomState(jobObject.getCustomState());
        // All listeners and the lock service act under a system account rather than the user's.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService,
                sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
        JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION,
                activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject,
                sourceTransporter, null, targetVmName, InventoryTypeService.toVid(backupRepository), null);
        // Locks taken through the plugin are owned by the job and tagged FLASH_BOOT.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.FLASH_BOOT, accountInfo);

        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jpl)
                .setCustomStateListener(csl)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jel)
                .setLockService(pluginLockService);
    }

    /**
     * Used after a boot. It returns null when the VM was accounted, when there is nothing to
     * inspect or when a stop came without a VM. It returns a skip message when the VM's parent
     * host is hidden from the tenant, and throws otherwise. It also sets the runtime status and
     * records the target VM VID.
     */
    String analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped, JobObjectRunContext context)
            throws JobRunnerException, JobObjectServiceException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
            BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
            if (finishedJob.getRecoveredVmIdentifier() != null) {
                // The recovered VM identifier is stored as action state on the context, where
                // VmVerificationDataCopyState can pick it up.
                context.addActionState(new VmVerificationDataCopyState(finishedJob.getRecoveredVmIdentifier()));
                jobObject = gr.reattach(jobObject);
                VmDiscoverySkipReason accountSkipReason = null;
                boolean vmAccounted = false;
                try {
                    // Copied into a final local so the closure can read it; it holds the job
                    // object's target location VID.
                    final String targetVid = jobObject.getTargetLuVid();
                    AccountVirtualMachineRequest accountRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() throws Exception {
                            // The target location must be DatacenterAware; the recovered
                            // identifier is used as the MorId for the lookup within its
                            // datacenter.
                            final DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils.getExisting(gr, targetVid);
                            String morId = finishedJob.getRecoveredVmIdentifier();
                            return (T) new AccountVirtualMachineRequest(
                                    morId,
                                    ((DatacenterAware) targetLu).getDatacenter()
                            );
                        }
                    });

                    AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
                    VirtualMachine vm = accountResponse.getVm();
                    accountSkipReason = accountResponse.getSkipReason();
                    // There are three outcomes. A found VM is recorded as the target and the
                    // status becomes RUNNING_VM. A hidden parent host also gives RUNNING_VM but
                    // records no target. Anything else sets FAILED and then reaches the throw
                    // below.
                    if (vm != null) {
                        vm = gr.reattach(vm);
                        jobObject.setTargetVid(InventoryTypeService.toVid(vm));
                        vmAccounted = true;
                        gr.save(jobObject);
                        jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
                    } else if (accountSkipReason == VmDiscoverySkipReason.PARENT_HOST_NOT_VISIBLE_IN_TENANT) {
                        jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.RUNNING_VM);
                    } else {
                        jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                    }
                } catch (Throwable t) {
                    throw new JobRunnerException(t);
                }
                if (vmAccounted) {
                    final JobObject finalJobObject = jobObject;
                    try {
                        // Pending edit changes are applied to a reattached copy in its own write
                        // closure once the target VID has been saved.
                        gr.write(new Runnable() {
                            @Override
                            public void run() {
                                JobObject jo = gr.reattach(finalJobObject);
                                jo.applyEditChanges();
                                gr.save(jo);
                            }
                        });
                    } catch (Exception e) {
                        throw new JobRunnerException(e);
                    }
                    return null;
                }
                if (accountSkipReason == VmDiscoverySkipReason.PARENT_HOST_NOT_VISIBLE_IN_TENANT) {
                    return Lang.get("vmware.services.jobrunner.jo.action.flashboot.skipped.host", resolveRecoveredVmName(srcInfo), finishedJob.getRecoveredVmIdentifier());
                }
                // The plugin reported a VM, but it was neither accounted nor skipped for host
                // visibility.
                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.flashboot.no.vm1", srcInfo.getName()));
            } else {
                // With no VM identifier, a stopped run returns null and keeps its status;
                // otherwise the status is set to FAILED and the run throws.
                if (wasStopped) {
                    return null;
                }
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.FAILED);
                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.flashboot.no.vm2", srcInfo.getName()));
            }
        }
        // Reached when the last plugin state is missing or is not a
        // BackupRecoveryFinishedJobStateInfo; the status is left unchanged.
        return null;
    }

    /**
     * True only for RUNNING_VM or DISCARDING; a missing runtime info counts as not booted.
     */
    private boolean isBootedVm(JobObject jobObject) {
        JobObjectRuntimeInfo runtimeInfo = jobObject.getJobObjectRuntimeInfo();
        if (runtimeInfo == null) {
            return false;
        }
        JobObjectRuntimeInfo.STATUS status = runtimeInfo.getStatus();
        return (status == JobObjectRuntimeInfo.STATUS.RUNNING_VM || status == JobObjectRuntimeInfo.STATUS.DISCARDING);
    }

    private String resolveRecoveredVmName(SourceObjectInfo srcInfo) {
        return preparedTargetVmName != null ? preparedTargetVmName : srcInfo.getName();
    }

    /**
     * Used after a discard. A finished state with no VM identifier is taken to mean the VM is
     * gone. The inventory record is removed only when no other job blocks it; the target VID is
     * then cleared and the status set to DISCARDED. A finished state that still has an identifier
     * stays DISCARDING.
     */
    private void analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, JobObject jobObject) throws JobObjectServiceException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState != null && lastJobState instanceof BackupRecoveryFinishedJobStateInfo) {
            BackupRecoveryFinishedJobStateInfo finishedJob = (BackupRecoveryFinishedJobStateInfo) lastJobState;
            if (finishedJob.getRecoveredVmIdentifier() == null) {
                jobObject = gr.reattach(jobObject);
                try {
                    VirtualMachine vm = InventoryUtils.get(gr, jobObject.getTargetVid());
                    if (vm != null) {
                        // Dependent jobs are searched with this job excluded; any blocking job
                        // keeps the VM record in inventory.
                        GetDependentJobsRequest jobsRequest = GetDependentJobsRequest.create(vm, Job.FILTER_TYPE.ALL)
                                .setExcludeJob(jobObject.getJob());
                        GetDependentJobsResponse response = jobService.getDependentJobs(jobsRequest);
                        if (response.getBlockingJobs().isEmpty()) {
                            DestroyVirtualMachineRequest destroyRequest = new DestroyVirtualMachineRequest()
                                    .setVirtualMachine(vm)
                                    .setDestroyType(DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY);
                            vmwareDiscoveryService.destroyVirtualMachine(destroyRequest);
                        }
                    }
                } catch (Throwable t) {
                    // Errors are only reported, so the target is still cleared and the status
                    // still becomes DISCARDED.
                    alerter.error(t);
                }
                jobObject.setTargetVid(null);
                gr.save(jobObject);
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDED);
            } else {
                jobObjectService.updateJobObjectRuntimeStatus(jobObject, JobObjectRuntimeInfo.STATUS.DISCARDING);
            }
        }
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // When there is a last plugin job, it is updated with the target VM currently recorded
        // before the inherited close runs. The cast assumes that job is a VmBootJobImpl.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (vm != null) {
                    ((VmBootJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }
        // Runs whether or not there was a last plugin job or a target VM.
        super.closeLastPluginCall(sourceObject);
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    @Override
    public int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }
}
