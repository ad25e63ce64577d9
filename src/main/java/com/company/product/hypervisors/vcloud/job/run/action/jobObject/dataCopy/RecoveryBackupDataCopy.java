/*
 * Runs the data copy of one backup object in a VM recovery job. run checks the job and source
 * types and fetches the transporters an earlier action stored on the job object context. It builds
 * the plugin job through preparePluginCall and passes it, with the Cloud Director plugin job
 * service from the parent run context, to runDataCopyCall. On success it reads the recovered VM
 * identifier from the plugin's last state and stores it under the source object's vid in a
 * VcloudRecoveryActionState on the parent context, creating that state on first use. run catches
 * every failure, including its own throws, and returns it as a failed response.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ChildJobObject;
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
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovers a Cloud Director VM from a savepoint of its backup. The VM is recovered as a vSphere VM on the vCenter that
 * backs the target location (a vApp, or the VDC a recovered vApp goes to), under the location's resource pool, by the
 * VMware VM recovery ({@link BackupRecoveryJobImpl}); it is left powered off. The VM it reports is recorded in the
 * run's {@link VcloudRecoveryActionState}, from where {@code VcloudImportVmToExistingVapp} or
 * {@code VcloudImportRecoveredVmsToVapp} import it into its vApp. An encrypted savepoint without its password raises an
 * alarm and is not retried.
 */
@Component(RecoveryBackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupDataCopy extends AbstractDataCopy {

    /**
     * Spring registers the component under this name; with prototype scope, each lookup by it gets
     * a new instance.
     */
    public static final String BEAN_NAME = "VcloudRecoveryBackupDataCopy";

    /**
     * Only VM recovery jobs are accepted; assertSupportedJob in run rejects the rest before any
     * plugin work starts.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);
    /**
     * Job objects must be backup objects, as checked by assertSupportedSourceType.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    /**
     * Gives the savepoint to recover from, selected by the id decoded from the job object's
     * savepoint vid together with the backup object.
     */
    @Autowired
    private SavepointService savepointService;

    /**
     * Turns the host info of the vCloud target location into the host type the plugin job takes.
     */
    @Autowired
    private VcloudPluginDtoHelperService vcloudPluginDtoHelperService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobRunContext jobRunContext = context.getParentContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = context.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
            // An earlier action of this job object selects and locks the transporters. Without
            // them nothing can be copied, so the failure is marked retryable.
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
            if (transporters == null) {
                return RunJobObjectActionResponse.failed().setCanRetry(true)
                        .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            // The plugin job service comes from the HypervisorPluginHolder on the parent run
            // context, not from the job object context. If that holder is absent, the exception
            // lands in the catch below as a retryable failure.
            JobService pluginJobService = jobRunContext.getActionState(HypervisorPluginHolder.class).getJobService(CommonConstants.HvType.VCLOUD);
            // The unchecked cast hands the prepared ExecuteJobRequest back as the generic type the
            // closure returns.
            ExecuteJobRequest pluginRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) preparePluginCall(request, transporters);
                }
            });
            // runDataCopyCall runs the plugin job with the listeners set in preparePluginCall, and
            // its response carries the last plugin job state read below.
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest()
                    .setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(context));
            // createResponse maps the copy result to this action's response, and only an ok
            // response goes on to record a VM.
            RunJobObjectActionResponse response = createResponse(copyResponse);
            if (response.isOk()) {
                JobStateInfo lastState = copyResponse.getLastPluginJobState();
                // Only a BackupRecoveryFinishedJobStateInfo carries the recovered VM's identifier;
                // any other last state yields null.
                String morId = lastState instanceof BackupRecoveryFinishedJobStateInfo finished ? finished.getRecoveredVmIdentifier() : null;
                // A successful copy that reports no VM is turned into a failure, because there
                // would be nothing to record for the import. The throw is caught below and stays
                // retryable, as it is not a JobActionException.
                if (morId == null) {
                    throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.backup.recovery.no.vm2", context.getSrcInfo().getName()));
                }
                VcloudRecoveryActionState state = jobRunContext.getActionState(VcloudRecoveryActionState.class);
                // The first job object of the run to succeed creates the state, and later ones add
                // to the same instance.
                if (state == null) {
                    state = new VcloudRecoveryActionState();
                    jobRunContext.addActionState(state);
                }
                // The key is the source object's vid, so each recovered VM can be matched back to
                // the job object it came from.
                state.setRecoveredVmMorId(InventoryTypeService.toVid(sourceObject), morId);
            }
            return response;
        } catch (Throwable t) {
            // Every failure ends here, including failed type assertions, the missing VM and the
            // throws in preparePluginCall. Retry stays allowed unless a JobActionException turns
            // it off, as it does for a missing password or an unknown target.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    /**
     * The run phase has weight 100, against 2 for the post-run phase below.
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
    private ExecuteJobRequest preparePluginCall(RunJobObjectActionRequest request, SelectAndLockTransportersResponse transporters)
            throws Exception {
        // The job, its options and the inventory links are read from the reattached source object,
        // not from the one held in the context.
        SourceObject jobObject = gr.reattach(request.getContext().getSourceObject());
        Job job = jobObject.getJob();
        JobOptions jobOptions = job.getJobOptions();
        BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        // The savepoint vid decodes to a pair whose second element is the savepoint id. A vid that
        // does not decode passes null to selectSavepoint.
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        Savepoint savepoint = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false).getSavepoint();
        BackupRepository repository = sourceItem.getRepository();
        // For a federated repository, the savepoint may sit in a member repository. When its
        // actual repository id is set, that repository replaces the object's repository as the
        // source.
        if (repository.isFederatedRepository() && savepoint.getActualRepositoryId() != null) {
            repository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
        }
        BackupEncryptionInfo encryption = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, jobObject.getEncryptionPasswordId());
        // An encrypted savepoint that needs a password it does not have cannot be read. The alarm
        // is raised and the action fails with retry off, because another attempt would meet the
        // same missing password.
        if (encryption.isUseBackupEncryption() && encryption.isNeedPassword()) {
            alarm(new EventBecr002(job, sourceItem, describe(job)));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }
        // Only encrypted recoveries run validateCompatibleTransporter on the selected source and
        // target transporters.
        if (encryption.isUseBackupEncryption()) {
            validateCompatibleTransporter(job, sourceItem, transporters.getSourceTransporter(), transporters.getTargetTransporter());
        }
        // a VM of a recovered vApp goes where its vApp goes
        String targetLuVid = jobObject.getTargetLuVid() == null && jobObject instanceof ChildJobObject child
                ? child.getParentJobObject().getTargetLuVid() : jobObject.getTargetLuVid();
        // The target must exist in the inventory and carry a Cloud Director discovery item;
        // otherwise the action fails with retry off.
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuVid);
        if (!(targetLu instanceof DiscoveryItemAware<?> aware) || !(aware.getDiscoveryItem() instanceof VcloudDiscoveryItem di)) {
            throw new JobActionException(Lang.get("services.inventory.cannot.find", targetLuVid), false);
        }
        // The vCloud location gives host info plus the vSphere host, resource pool and datastore
        // ids, which are copied one by one into the VMware plugin's TargetHostInfo.
        com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo location = VcloudPluginDtoHelperService.toPluginType(targetLu, di);
        TargetHostInfo targetHostInfo = new TargetHostInfo()
                .setHostInfo(vcloudPluginDtoHelperService.toPluginType(location.getHostInfo()))
                .setHostMorId(location.getHostMorId())
                .setResourcePoolMorId(location.getResourcePoolMorId())
                .setDatastoreMorId(location.getDatastoreMorId());
        // The name of the recovered VM is built from the job's naming type, the backup object's
        // name and the job object's target name.
        String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
                sourceItem.getName(), jobObject.getTargetName());

        // Each call gets a new random UUID for the plugin job, and the start date is the current
        // time in the job's resolved timezone.
        BackupRecoveryJobImpl pluginJob = new BackupRecoveryJobImpl()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(DatetimeUtils.toTimezone(DatetimeUtils.getCurrentDatetime(), job.resolveTimezone()))
                .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, transporters.getSourceTransporter()))
                .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, transporters.getTargetTransporter()))
                .setTargetHostInfo(targetHostInfo)
                .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setSourceSavepointIdentifier(savepoint.getUuid())
                .setTargetVmName(targetVmName)
                // powered on, if at all, once it is a VM of its vApp
                .setPowerVmOn(false)
                .setGenerateMac(jobOptions.getGenerateMac())
                .setBackupEncryptionInfo(encryption);
        // The job object's stored custom state goes into the plugin job, and the custom state
        // listener below is built on the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // The progress and custom state listeners are both given a system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetVmName, accountInfo,
                        request.getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo))
                .setJobStopListener(getPluginStopListener());
    }
}
