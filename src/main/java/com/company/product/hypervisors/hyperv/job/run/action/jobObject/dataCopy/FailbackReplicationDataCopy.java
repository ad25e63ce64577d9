/*
 * Runs the data copy of a Hyper-V replica failback for one job object and turns the plugin result
 * into a job-object action response. The plugin request is built from state that earlier actions
 * stored in the job and job-object run contexts. After an ok or stopped run, the replication
 * service analyzes the target, and the savepoint UUIDs it returns are recorded on the context as
 * temporary savepoints. The call is repeated once when a corrupted savepoint or an invalid disk
 * mapping is detected, while a differential-tracking error disables retries instead. A
 * per-instance run counter feeds the disk-count decision of later requests.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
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
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of the bean a new instance, so runCount starts at zero for
 * every such instance.
 */
@Component(FailbackReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopyHyperv {

    public static final String BEAN_NAME = "HypervFailbackReplicationDataCopy";

    @Autowired
    private HypervReplicationService replicationService;

    /**
     * Only replica failback jobs are accepted by assertSupportedJob in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICA_FAILBACK
    );

    /**
     * Counts run calls on this instance, failed ones included. createDataCopyRequest passes it to
     * determineProcessedDiskCount, so the first run passes 0 and the second passes 1.
     */
    private int runCount = 0;

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        // Anything thrown in this block, including the job type check and the savepoint analysis,
        // is reported to the alerter and returned as a failed response marked retryable.
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();

            // The start time is taken once and used for both the plugin request and
            // analyzeTargetObject, so the two agree.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();

            RunDataCopyResponse runDataCopyResponse
                    = runInternal(jobRunContext, jobObjectRunContext, executionStartTime, request);
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // Stopped runs are analyzed too, and the stopped flag is passed along so the analysis
            // can tell them from completed runs.
            if (response.isOk() || response.isStopped()) {

                String[] savepointUuidList = replicationService.analyzeTargetObject(
                        runDataCopyResponse, executionStartTime, request.getContext().getSourceObject(),
                        jobObjectRunContext.getSrcInfo(), response.isStopped()
                );

                // A null result leaves the context unchanged. Otherwise the first batch sets the
                // list and later batches are appended, so UUIDs recorded earlier on the same
                // context are kept.
                if (savepointUuidList != null) {
                    if (request.getContext().getTemporarySavePointUuids() == null) {
                        request.getContext().setTemporarySavePointUuids(savepointUuidList);
                    } else {
                        request.getContext().addTemporarySavePointUuids(savepointUuidList);
                    }
                }
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            // The increment sits in finally so that runs which fail or throw also count toward the
            // next disk-count decision.
            runCount++;
        }
    }

    private RunDataCopyResponse runInternal(JobRunContext jobRunContext, JobObjectRunContext jobObjectRunContext,
                                            DateTime executionStartTime,
                                            RunJobObjectActionRequest jobObjectActionRequest) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(
                jobObjectRunContext, jobRunContext, executionStartTime,
                getLastFailureReason(jobObjectRunContext), jobObjectActionRequest);

        RunDataCopyResponse response = runDataCopyCall(request);

        // On a differential-tracking error, retries are disabled through
        // prohibitRetryOnDifferentialError and no second call is made.
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {

            prohibitRetryOnDifferentialError(jobObjectRunContext, response);

        } else {

            SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
            // If either detector returns true, exactly one more call is made with a newly built
            // request. getLastFailureReason is read again for it while runCount is unchanged, and
            // the second response is returned whatever its outcome.
            if (savepointCorruptionHandlingService.detectVm(jobObjectRunContext.getSourceObject(), response)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
                request = createDataCopyRequest(jobObjectRunContext, jobRunContext, executionStartTime, getLastFailureReason(jobObjectRunContext), jobObjectActionRequest);
                response = runDataCopyCall(request);
            }
        }

        return response;
    }

    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext, final JobRunContext context,
                                                     final DateTime executionStartTime, final ExtendedCallResult.REASON lastPluginFailureReason,
                                                     final RunJobObjectActionRequest request) throws Exception {
        // holder, detectionResponse and differentialModeResponse are used without null checks, so
        // those action states must already be present; only the bandwidth state may be absent.
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);

        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

        // The transporter-error flag is true only when the previous plugin failure was
        // GENERIC_TRANSPORTER_ERROR. Together with the allocated load and runCount, it decides how
        // many disks this call processes.
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
                detectionResponse.getAllocatedLoad(), runCount);

        BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

        final JobStopListener stopListener = getPluginStopListener();
        final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

        // The job and job object are reattached inside gr.readAndReturn before their fields are
        // read, and the closure's return value becomes the plugin request.
        ExecuteJobRequest pluginJobRequest = (ExecuteJobRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Job job = gr.reattach(context.getJob());
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                JobObject jobObject = (JobObject) gr.reattach(request.getContext().getSourceObject());
                // The source VM is fetched with getExisting and the target with get;
                // getFailbackName handles a null target VM.
                VirtualMachine sourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                VirtualMachine targetItem = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
                JobOptions.APP_AWARE_MODE appAwareMode = job.getJobOptions().getApplicationAwareMode();
                // App awareness needs both a job mode other than NONE and the object's own flag.
                // Errors are ignored only under VSS_IGNORE_ERRORS, so VSS_IGNORE_ERRORS with the
                // object flag off gives false for both.
                boolean useAppAware = !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();
                boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

                String targetName = getFailbackName(sourceItem, targetItem);

                JobProgressListenerImpl processListener = new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetName, accountInfo, request.getJobObjectRunListener());
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
                boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);
                // The quiescing service is given the stop listener and initialized with this
                // context only when an AgentHolder state is present. Only in that case is it
                // passed to the plugin call; otherwise null is passed.
                if (agentInstalled) {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
                }
                // The activity passed is REPLICATION for this failback call, and a missing
                // bandwidth state becomes a null bandwidth limit.
                return (T) replicationService.prepareReplicationPluginCall(EventConstants.ACTIVITY.REPLICATION, executionStartTime,
                        job, jobExecution, job.getJobOptions(),
                        jobObject, sourceItem, targetName,
                        detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), disksToProcess, false, jobObjectRunContext.isSkipSwap(), false,
                        differentialModeResponse.getDifferentialTrackingMode(), differentialModeResponse.getDifferentialTrackingFallbackAction(),
                        differentialModeResponse.isResetHypervisorBeforeRun(),
                        processListener, customStateListener, stopListener,
                        bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                        agentInstalled ? quiescingService : null, useAppAware, appAwareIgnoreErrors);
            }
        });

        // The request bundles the plugin request, the plugin job service for the source's
        // hypervisor type and the run context for runDataCopyCall.
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // The replication target is applied to the last plugin job before the superclass's
        // closeLastPluginCall runs.
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);

        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Uses the target VM's name when there is a target with a name. Otherwise it uses the source's
     * original name, and only without original info does it append a localized suffix to the
     * source name, e.g. web01 followed by the text for services.job.utils.failback. An original
     * info whose name is null yields null.
     */
    private String getFailbackName(VirtualMachine sourceVm, VirtualMachine targetVm) {
        String vmName = targetVm != null ? targetVm.getName() : null;
        if (vmName == null) {
            OriginalInfo originalInfo = sourceVm.getOriginalInfo();
            vmName = originalInfo != null
                    ? originalInfo.getName()
                    : sourceVm.getName() + Lang.get("services.job.utils.failback");
        }
        return vmName;
    }
}
