/*
 * Runs the data-copy step of a replication job for one job object and turns the plugin result into
 * a job-object response. run first checks the job type, then runInternal builds a plugin request
 * through createDataCopyRequest and sends it with the inherited runDataCopyCall.
 * createDataCopyRequest loads the job, execution, source EC2 instance and target AMI inside a read
 * closure and lets AwsReplicationService prepare the plugin call, with quiescing attached only
 * when an agent is present. After the call, the replication service analyzes the target on success
 * or stop, and closeLastPluginCall has it apply the target to the last plugin job before the base
 * class closes it.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a new instance for every lookup from the container, under the name held in
 * BEAN_NAME.
 */
@Component(ReplicationDataCopy.BEAN_NAME)
@Scope(value = "prototype")
public class ReplicationDataCopy extends AbstractDataCopy {
    public static final String BEAN_NAME = "AwsReplicationDataCopy";

    @Autowired
    private QuiescingService quiescingService;

    @Autowired
    private AwsReplicationService replicationService;

    /**
     * Only REPLICATION jobs pass assertSupportedJob in run; any other type throws there and ends
     * as a failed response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    /**
     * Every Throwable, including a rejected job type or a failed cast during request building, is
     * sent to the alerter and returned as a failed response marked retryable, so run itself never
     * throws.
     */
    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The start time comes from the parent run's statistics rather than the current time,
            // and this one value goes into both the plugin request and the target analysis.
            DateTime executionStartTime = jobRunContext.getJobRunStatistics().getJobStarted();
            RunDataCopyResponse runDataCopyResponse = runInternal(jobObjectRunContext, executionStartTime,
                    request.getJobObjectRunListener());
            RunJobObjectActionResponse response = createResponse(runDataCopyResponse);

            // Target analysis runs for a completed or a stopped copy, with the stopped flag passed
            // through; a failed copy skips it.
            if (response.isOk() || response.isStopped()) {
                replicationService
                        .analyzeTargetObject(runDataCopyResponse, executionStartTime, jobObjectRunContext.getSourceObject(),
                                jobObjectRunContext.getSrcInfo(), response.isStopped());
            }

            // The diff-tracking change is reported only on full success, so a stopped copy is
            // analyzed but not counted as applied.
            if (response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * A constant 100 whatever the context; against the post-run weight of 2 below, the run phase
     * counts fifty times as much.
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
     * Feeds the last failure reason kept by the base class into the new request, so the plugin
     * call can see why the previous attempt failed.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext context,
            DateTime executionStartTime,
            JobObjectRunListener jobObjectRunListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(context, executionStartTime,
                getLastFailureReason(context), jobObjectRunListener);
        return runDataCopyCall(request);
    }

    private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext,
            final DateTime executionStartTime,
            final ExtendedCallResult.REASON lastPluginFailureReason,
            final JobObjectRunListener jobObjectRunListener) throws Exception {
        // The source object must be a JobObject; any other SourceObject type throws
        // ClassCastException, which run reports as a retryable failure.
        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        // The plugin job service is chosen by the hypervisor type of the source info, from the
        // holder stored in the parent run context's action state.
        HypervisorPluginHolder holder = jobObjectRunContext.getParentContext()
                .getActionState(HypervisorPluginHolder.class);
        SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
        JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        final JobStopListener stopListener = getPluginStopListener();

        // All entity loading happens inside this closure, and what it returns becomes the plugin
        // request; the job is reattached before its options are read.
        ExecuteJobRequest pluginJobRequest = gr
                .readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

                        Job job = gr.reattach(jobObject.getJob());
                        JobOptions jobOptions = job.getJobOptions();
                        JobExecution jobExecution = gr
                                .get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());

                        // The source must be an Ec2Instance and the target an Ami; the source is
                        // fetched with getExisting and the target with plain get.
                        Ec2Instance sourceItem = (Ec2Instance) InventoryUtils
                                .getExisting(gr, jobObject.getSourceVid());
                        Ami targetItem = (Ami) InventoryUtils.get(gr, jobObject.getTargetVid());
                        // The target name is derived from the job type, the configured naming
                        // type, the source instance name and the target name stored on the job
                        // object.
                        String targetName = jobOperationUtilityService
                                .createTargetObjectName(job.getType(), jobOptions.getNamingType(),
                                        sourceItem.getName(), jobObject.getTargetName());

                        // The progress listener runs under a system account and is given the
                        // source instance name for both of its name arguments.
                        JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService,
                                sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
                        JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter,
                                runAsService, gr, jobObject, accountInfo);

                        // Quiescing is set up only when this object's context holds an AgentHolder
                        // state; the stop listener is set before init, and without an agent null
                        // is passed instead of the service.
                        boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);
                        if (agentInstalled) {
                            ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
                            ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
                        }

                        return (T) replicationService
                                .preparePluginCall(activity, job, jobExecution, jobOptions,
                                        jobObject, sourceItem, targetItem, targetName,
                                        executionStartTime, progressListener, customStateListener,
                                        stopListener, agentInstalled ? quiescingService : null);
                    }
                });
        // The request carries the source info, the prepared plugin request, the plugin job service
        // picked by hypervisor type, and the context.
        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    /**
     * The replication service applies the target to the last plugin job first, and only then does
     * the base class close the call.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
        super.closeLastPluginCall(sourceObject);
    }
}
