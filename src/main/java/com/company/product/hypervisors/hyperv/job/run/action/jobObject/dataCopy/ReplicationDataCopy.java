/*
 * Runs the plugin's Hyper-V replication for one job object and accounts for the restore points it
 * produces. run builds the plugin request from state that earlier steps left in the contexts: the
 * plugin holder, the locked transporters, the differential mode and the bandwidth. It calls the
 * plugin, and on a savepoint corruption or invalid disk mapping it rebuilds the request and calls
 * once more. On success or stop, HypervReplicationService analyzes the target, stores the new
 * savepoint UUIDs on the object and, for site recovery, collects them as temporary savepoints.
 * runCount persists across attempts on this instance and changes the disk count of later requests.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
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
 * Replicates a Hyper-V VM into its replica on the target host: the plugin's replication job, with
 * the transporters, differential mode and bandwidth the earlier steps chose. The replica the run
 * made becomes the object's target. A site recovery item (the last replication before a planned
 * or test failover) runs it for its object; the restore points that run made are kept on the item
 * as its temporary savepoints. The post run closes the plugin job with the replica it made.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class ReplicationDataCopy extends AbstractDataCopyHyperv {

    public static final String BEAN_NAME = "HypervReplicationDataCopy";

    /**
     * Only replication and site recovery jobs are accepted; assertSupportedJob rejects every other
     * job type.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION, Job.TYPE.SITE_RECOVERY);

    @Autowired
    private HypervReplicationService replicationService;

    /**
     * Attempts made on this instance, failed ones included; feeds the disk count of the next.
     */
    private int runCount = 0;

    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // The source vid is checked here, so the cast to VirtualMachine when naming the source
            // later can only see a VM or a backup object.
            Object source = InventoryUtils.get(gr, jobObjectRunContext.getSourceObject().getSourceVid());
            if (!(source instanceof VirtualMachine) && !(source instanceof BackupObject)) {
                // the plugin's replication reads a running VM, or a backup's newest recovery point
                throw new JobActionException(Lang.get("services.jobrunner.jo.action.job.not.supported"), false);
            }
            // Taken once, so the second attempt's request and the target analysis all use the same
            // start time.
            DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();

            RunDataCopyRequest dataCopyRequest = createDataCopyRequest(jobObjectRunContext, request.getParentContext(),
                    executionStartTime, getLastFailureReason(jobObjectRunContext), request);
            RunDataCopyResponse runDataCopyResponse = runDataCopyCall(dataCopyRequest);
            // A differential error blocks any retry and gets no second call. Only a detected
            // corruption or an invalid disk mapping earns the single extra attempt.
            if (runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
                prohibitRetryOnDifferentialError(jobObjectRunContext, runDataCopyResponse);
            } else if (savepointCorruptionHandlingService.detectVm(jobObjectRunContext.getSourceObject(), runDataCopyResponse)
                    || dataCopyProcessingService.detectInvalidDiskMappingError(jobObjectRunContext.getSrcInfo(), runDataCopyResponse, getStopListener())) {
                // one more attempt with what the failure taught
                dataCopyRequest = createDataCopyRequest(jobObjectRunContext, request.getParentContext(),
                        executionStartTime, getLastFailureReason(jobObjectRunContext), request);
                runDataCopyResponse = runDataCopyCall(dataCopyRequest);
            }

            // The response reflects the latest call only; the outcome of the first attempt is not
            // kept when a second one ran.
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            if (response.isOk() || response.isStopped()) {
                // The stopped flag is passed on, so the analysis can account for a partial replica
                // as well.
                String[] savepointUuids = replicationService.analyzeTargetObject(runDataCopyResponse, executionStartTime,
                        jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(), response.isStopped());
                // A null result means nothing is accounted and no temporary savepoints are added.
                if (savepointUuids != null) {
                    replicationService.accountSavepoints(jobObjectRunContext.getSourceObject(), savepointUuids);
                }
                // Site recovery keeps the temporary savepoints of every attempt: the first result
                // sets the list, and later results are appended to it.
                if (savepointUuids != null && job.getType() == Job.TYPE.SITE_RECOVERY) {
                    if (jobObjectRunContext.getTemporarySavePointUuids() == null) {
                        jobObjectRunContext.setTemporarySavePointUuids(savepointUuids);
                    } else {
                        jobObjectRunContext.addTemporarySavePointUuids(savepointUuids);
                    }
                }
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        } finally {
            // Incremented in finally, so failed and thrown attempts count too. For example, the
            // third call to run on this instance passes 2 to the disk count.
            runCount++;
        }
    }

    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext, final JobRunContext context,
            final DateTime executionStartTime, final ExtendedCallResult.REASON lastPluginFailureReason,
            final RunJobObjectActionRequest request) throws Exception {
        // The plugin holder comes from the job-level context, while the transporters and
        // differential mode come from the object's context. The holder and transporters are
        // required; a missing differential mode falls back to none().
        HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
        GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        if (holder == null || detectionResponse == null) {
            throw new JobRunnerException("The plugin or the transporters of " + jobObjectRunContext.getSrcInfo() + " were not set up");
        }
        final GetDifferentialModeResponse differentialMode = differentialModeResponse != null ? differentialModeResponse
                : GetDifferentialModeResponse.none();

        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        // The disk count depends on whether the last failure was a generic transporter error, on
        // the load allocated to the transporters, and on runCount.
        int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
                ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason, detectionResponse.getAllocatedLoad(), runCount);
        // May be absent, in which case the plugin call receives a null bandwidth limit.
        BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);

        // One stop listener is shared by the plugin call and, when an agent is installed, by the
        // quiescing service.
        final JobStopListener stopListener = getPluginStopListener();
        // Loaded outside the read and then used inside it only for its test site recovery flag.
        final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

        ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                Job job = gr.reattach(context.getJob());
                JobOptions jobOptions = job.getJobOptions();
                BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                SourceObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
                Identifiable sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                // A backup object supplies its own name; otherwise the source must be the VM
                // checked at the start of run.
                String sourceName = sourceItem instanceof BackupObject bo ? bo.getName() : ((VirtualMachine) sourceItem).getName();
                VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid()) instanceof VirtualMachine vm ? vm : null;
                JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();
                // App-aware processing needs a mode other than NONE and the object's flag set to
                // TRUE, so a null flag counts as off. Errors are ignored only in VSS_IGNORE_ERRORS
                // mode.
                boolean useAppAware = appAwareMode != null && !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode)
                        && Boolean.TRUE.equals(jobObject.getAppAwareEnabled());
                boolean appAwareIgnoreErrors = useAppAware && JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

                // a replica keeps its name; a new one is named as the job says
                String targetName = targetItem != null ? targetItem.getName()
                        : jobOperationUtilityService.createTargetObjectName(job.getType(), jobOptions.getNamingType(),
                                sourceName, jobObject.getTargetName());

                JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService, sourceName,
                        targetName, accountInfo, request.getJobObjectRunListener());
                JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr, jobObject, accountInfo);
                // The quiescing service is set up and passed only when an agent holder is present
                // in the object's context; otherwise the plugin call gets null.
                boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);
                if (agentInstalled) {
                    ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                    ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
                }
                return (T) replicationService.prepareReplicationPluginCall(activity, executionStartTime,
                        job, jobExecution,
                        // a site recovery without rules of its own maps as the replication job of the object does
                        jobOptions.getNetworkMappingMode() == JobOptions.NETWORK_MAPPING_MODE.ALWAYS ? jobOptions : jobObject.getJob().getJobOptions(),
                        jobObject, sourceItem, targetName,
                        detectionResponse.getSourceTransporter(), detectionResponse.getTargetTransporter(), disksToProcess,
                        jobExecution.isTestSiteRecovery(), jobObjectRunContext.isSkipSwap(), jobObjectRunContext.isSkipUnusedBlocks(),
                        differentialMode.getDifferentialTrackingMode(), differentialMode.getDifferentialTrackingFallbackAction(),
                        differentialMode.isResetHypervisorBeforeRun(),
                        progressListener, customStateListener, stopListener,
                        bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                        agentInstalled ? quiescingService : null, useAppAware, appAwareIgnoreErrors);
            }
        });

        // The plugin job service is picked for the source's hypervisor type, so this request is
        // sent through the plugin that handles it.
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    /**
     * The plugin job is closed with the replica the object now targets.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // The replica target is applied to the last plugin job before the superclass closes it, so
        // the closed job carries it.
        replicationService.applyTargetToLastPluginJob(getLastPluginJob(), sourceObject);
        super.closeLastPluginCall(sourceObject);
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The run declares twice the weight of the failover's run.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The post run only closes the plugin job, so it is given a small weight.
        return 2;
    }
}
