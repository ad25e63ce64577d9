/*
 * Runs the main copy and the post run of a VMware replication or site recovery job object. run
 * checks the source and gets a plugin request from createDataCopyRequest, which reads the plugin
 * holder, transporters, differential mode and bandwidth states and builds the call in a read
 * transaction. After a savepoint corruption or invalid disk mapping failure, it builds and runs a
 * fresh request once more. On success or stop, the replication service analyzes the target and
 * records its savepoints, and site recovery jobs also collect them on the context. runCount lives
 * on the prototype instance and is passed to the disk count computation of each new request.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Replicates a VMware VM into its replica on the job object's target location: the plugin's replication job, with
 * the transporters, differential mode and bandwidth the earlier steps chose. The replica the run made becomes the
 * object's target; a site recovery item keeps the restore points of the run as its temporary savepoints. The post
 * run closes the plugin job with the replica it made. A backup as the source is replicated from its newest recovery
 * point; any other source is refused without retry.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractDataCopyVmware {

    /**
     * Spring bean name of this prototype-scoped component.
     */
    public static final String BEAN_NAME = "VmwareReplicationDataCopy";

    /**
     * run passes these job types to assertSupportedJob: replication and site recovery.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION, Job.TYPE.SITE_RECOVERY);

    /**
     * Builds the plugin call, analyzes the target after the copy, accounts savepoints, and applies
     * the target to the last plugin job before it is closed.
     */
    @Autowired
    private VmwareReplicationService replicationService;

    /** attempts made on this instance, failed ones included; feeds the disk count of the next */
    private int runCount = 0;

    /**
     * The result comes from createResponse over the last attempt. An error is retryable unless it
     * is a JobActionException that forbids retry, such as the one thrown below for a source that
     * is neither a VMware VM nor a backup object.
     */
    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            Job job = context.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            Object source = InventoryUtils.get(gr, context.getSourceObject().getSourceVid());
            if (!(source instanceof VirtualMachine) && !(source instanceof BackupObject)) {
                throw new JobActionException(Lang.get("services.jobrunner.jo.action.job.not.supported"), false);
            }
            // One start time serves both attempts: it goes into each plugin call and into
            // analyzeTargetObject.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
            RunDataCopyResponse response = runDataCopyCall(createDataCopyRequest(context, request.getParentContext(), executionStartTime, request));
            // A differential error rules out the second attempt; the corruption and disk mapping
            // checks run only otherwise. When detectVm is true, the disk mapping check is not
            // evaluated.
            if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
                prohibitRetryOnDifferentialError(context, response);
            } else if (savepointCorruptionHandlingService.detectVm(context.getSourceObject(), response)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(context.getSrcInfo(), response, getStopListener())) {
                // one more attempt with what the failure taught
                response = runDataCopyCall(createDataCopyRequest(context, request.getParentContext(), executionStartTime, request));
            }
            RunJobObjectActionResponse result = createResponse(response);
            // A stopped run is analyzed too; analyzeTargetObject is told whether the run stopped.
            if (result.isOk() || result.isStopped()) {
                String[] savepointUuids = replicationService.analyzeTargetObject(response, executionStartTime, context.getSourceObject(),
                        context.getSrcInfo(), result.isStopped());
                // A null result means there are no savepoint uuids to record.
                if (savepointUuids != null) {
                    replicationService.accountSavepoints(context.getSourceObject(), savepointUuids);
                }
                // For site recovery, the uuids add up on the context across runs: the first sets
                // the array and later ones append to it.
                if (savepointUuids != null && job.getType() == Job.TYPE.SITE_RECOVERY) {
                    if (context.getTemporarySavePointUuids() == null) {
                        context.setTemporarySavePointUuids(savepointUuids);
                    } else {
                        context.addTemporarySavePointUuids(savepointUuids);
                    }
                }
            }
            return result;
        } catch (Throwable t) {
            alerter.error(t);
            // The instanceof pattern binds jae only for a JobActionException; every other
            // Throwable is retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(!(t instanceof JobActionException jae) || jae.isCanRetry());
        } finally {
            // The count is raised in finally so attempts that threw also count toward the next
            // request's disk count.
            runCount++;
        }
    }

    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext context, final JobRunContext jobRunContext,
            final DateTime executionStartTime, final RunJobObjectActionRequest request) throws Exception {
        // Both states come from earlier steps; if either is missing, the request is refused before
        // anything is read from the inventory.
        HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
        if (holder == null || transporters == null) {
            throw new JobRunnerException("The plugin or the transporters of " + context.getSrcInfo() + " were not set up");
        }
        GetDifferentialModeResponse found = context.getActionState(GetDifferentialModeResponse.class);
        // Without a differential mode state, none() is used so the getters below are never called
        // on null.
        final GetDifferentialModeResponse differentialMode = found != null ? found : GetDifferentialModeResponse.none();
        // The disk count depends on whether the last failure was a generic transporter error, on
        // the load allocated to the transporters, and on how many attempts this instance has made.
        final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == getLastFailureReason(context), transporters.getAllocatedLoad(), runCount);
        final BandwidthAllocationState bandwidth = context.getActionState(BandwidthAllocationState.class);
        final JobStopListener stopListener = getPluginStopListener();
        final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
        // The plugin job service is picked from the holder by the source's hypervisor type.
        JobService pluginJobService = holder.getJobService(context.getSrcInfo().getHvType());

        // The plugin call is assembled in a read transaction so the reattached job, job object and
        // inventory items can be navigated.
        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                Job job = gr.reattach(jobRunContext.getJob());
                JobOptions jobOptions = job.getJobOptions();
                SourceObject jobObject = gr.reattach(context.getSourceObject());
                Identifiable sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                // A backup source supplies its own name; any other source is cast to a VMware VM,
                // the only other type run lets through.
                String sourceName = sourceItem instanceof BackupObject bo ? bo.getName() : ((VirtualMachine) sourceItem).getName();
                // An existing replica is used only when the stored target is a VMware VM;
                // otherwise targetItem is null and a new name is generated.
                VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid()) instanceof VirtualMachine vm ? vm : null;
                JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
                // App-aware processing needs a job mode other than NONE and the job object's flag
                // set explicitly to true; a null flag counts as off. Errors are ignored only in
                // VSS_IGNORE_ERRORS mode.
                boolean useAppAware = appAwareMode != null && !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode)
                        && Boolean.TRUE.equals(jobObject.getAppAwareEnabled());
                boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);
                // a replica keeps its name; a new one is named as the job says
                String targetName = targetItem != null ? targetItem.getName()
                        : jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
                                sourceName, jobObject.getTargetName());
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                return (T) replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime,
                        job, jobExecution,
                        // a site recovery without rules of its own maps as the replication job of the object does
                        jobOptions.getNetworkMappingMode() == JobOptions.NETWORK_MAPPING_MODE.ALWAYS ? jobOptions : jobObject.getJob().getJobOptions(),
                        jobObject, sourceItem, targetName,
                        transporters.getSourceTransporter(), transporters.getTargetTransporter(), disksToProcess,
                        jobExecution.isTestSiteRecovery(), context.isSkipSwap(), context.isSkipUnusedBlocks(),
                        differentialMode.getDifferentialTrackingMode(), differentialMode.getDifferentialTrackingFallbackAction(),
                        differentialMode.isResetHypervisorBeforeRun(),
                        new JobProgressListenerImpl(alerter, runAsService, sourceName, targetName, accountInfo,
                                request.getJobObjectRunListener()),
                        new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo), stopListener,
                        bandwidth == null ? null : bandwidth.getBandwidthLimit(), useAppAware, appAwareIgnoreErrors, false, false);
            }
        });
        // runDataCopyCall takes the plugin request together with the service that executes it and
        // the context it reports to.
        return new RunDataCopyRequest()
                .setSrcInfo(context.getSrcInfo())
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(context);
    }

    /**
     * The plugin job is closed with the replica the object now targets.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // The replica is applied to the last plugin job before the superclass closes it.
        replicationService.applyTargetToLastPluginJob(getLastPluginJob(), sourceObject);
        super.closeLastPluginCall(sourceObject);
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    /**
     * The post run weighs 2 against the run's 100.
     */
    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }
}
