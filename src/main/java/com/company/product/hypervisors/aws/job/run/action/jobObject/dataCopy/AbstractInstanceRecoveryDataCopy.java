/*
 * Launches an EC2 instance from an image through the AWS plugin and records the instance the
 * plugin reports. The subclass supplies the accepted job types, the image vid and what to do with
 * the launched instance. run checks the job type and that the vid resolves to an Ami, builds the
 * plugin request in a read transaction, and passes it to the inherited data copy call. On success,
 * or on a stop, it takes the reported instance into the inventory and hands it to
 * applyRecoveredInstance. Any throwable is reported to the alerter and becomes a retryable
 * failure.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.common.InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryJob;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsInstanceJobService;
import com.company.product.hypervisors.aws.job.run.action.listener.AwsJobPluginEventListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the EC2 data copies that launch an instance from a replica image (failover) or from the
 * temporary image a failback copy made: the plugin's instance recovery job runs in the image's
 * region, and the instance it reports is taken into the inventory and handed to the subclass.
 */
public abstract class AbstractInstanceRecoveryDataCopy extends AbstractDataCopy {

    /**
     * Shared with subclasses. Used here for the image's region, the read transaction around
     * request building, the region's account info and taking the launched instance into the
     * inventory.
     */
    @Autowired
    protected AwsInstanceJobService awsInstanceJobService;

    /**
     * The job types the copy serves.
     */
    protected abstract Set<Job.TYPE> getSupportedJobTypes();

    /**
     * The vid of the image the instance is launched from, or null when there is none.
     */
    protected abstract String getImageVid(JobObjectRunContext context);

    /**
     * Records the launched instance where the following steps look for it.
     */
    protected abstract void applyRecoveredInstance(JobObjectRunContext context, Ec2Instance instance) throws Exception;

    /**
     * The image check fails without retry. Every later failure, including one thrown while
     * accounting the instance or inside applyRecoveredInstance, ends in the catch and is marked
     * retryable.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobRunContext jobRunContext = context.getParentContext();
            Job job = context.getJob();
            assertSupportedJob(job, getSupportedJobTypes());
            String imageVid = getImageVid(context);
            // A null vid skips the lookup. The check below then fails both for a missing image and
            // for a vid that resolves to some type other than Ami.
            Object image = imageVid == null ? null : InventoryUtils.get(gr, imageVid);
            if (!(image instanceof Ami)) {
                // When the subclass gave no vid, the message names the job object's source vid
                // instead, since there is no image vid to show.
                return RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find",
                        imageVid == null ? context.getSourceObject().getSourceVid() : imageVid)).setCanRetry(false);
            }
            // The plugin holder is read from the parent job run context, not from the job object
            // context.
            HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
            JobService pluginJobService = holder.getJobService(CommonConstants.HvType.AWS);
            // The region is resolved once from the image vid. The same region serves as the
            // plugin's target account and as the place where the reported instance is looked up
            // afterwards.
            Region region = awsInstanceJobService.getRegion(imageVid);
            // preparePluginCall reattaches entities, so it must run inside this read transaction.
            // The request it returns carries plugin DTOs and listeners.
            ExecuteJobRequest pluginRequest = awsInstanceJobService.read(() -> preparePluginCall(request, job, imageVid, region));
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest()
                    .setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest)
                    .setPluginJobService(pluginJobService)
                    .setContext(context));
            RunJobObjectActionResponse response = createResponse(copyResponse);
            // A stopped run is still accounted, because the plugin may have launched the instance
            // before the stop. In that case accountRecoveredInstance returns null when no instance
            // was reported, and nothing is applied.
            if (response.isOk() || response.isStopped()) {
                Ec2Instance instance = accountRecoveredInstance(copyResponse, region, response.isStopped());
                if (instance != null) {
                    applyRecoveredInstance(context, instance);
                }
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Relative weights of this action's steps: the copy itself counts 100, its post run counts 2.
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
     * The plugin job: the image to launch from and the account and region it is in. Runs in a read
     * transaction.
     */
    private ExecuteJobRequest preparePluginCall(RunJobObjectActionRequest request, Job job, String imageVid, Region region) throws Exception {
        JobObjectRunContext context = request.getContext();
        // The context's source object and job are detached copies, so they are reattached before
        // lazy fields are read.
        SourceObject sourceObject = gr.reattach(context.getSourceObject());
        Job localJob = gr.reattach(job);
        Ami image = InventoryUtils.getExisting(gr, imageVid);
        Long jobExecutionId = context.getParentContext().getJobExecutionId();
        // With no execution id, the event listener gets a null execution, and the uuid below ends
        // in "@null" by string concatenation.
        JobExecution jobExecution = jobExecutionId == null ? null : gr.get(JobExecution.class, jobExecutionId);
        // Power-on defaults to true. Only options that exist with getPowerVmsOn explicitly FALSE
        // turn it off. For example, null options give true, a null flag gives true, and
        // Boolean.FALSE gives false.
        boolean powerOn = localJob.getJobOptions() == null || !Boolean.FALSE.equals(localJob.getJobOptions().getPowerVmsOn());

        // The plugin job name is the job name followed by the activity in parentheses. The uuid is
        // the job object's vid plus "@" plus the execution id, so each execution gets its own
        // plugin job uuid.
        AwsEc2InstanceRecoveryJob pluginJob = new AwsEc2InstanceRecoveryJob()
                .setName(localJob.getName() + " (" + activity + ")")
                .setUuid(InventoryTypeService.toVid(sourceObject) + "@" + jobExecutionId)
                .setJobStartDate(DatetimeUtils.getCurrentDatetime())
                .setTargetHostInfo(awsInstanceJobService.toAccountInfo(region))
                .setReplicaVm(new InstanceInfo().setInstanceId(image.getAmiId()).setInstanceName(image.getName()))
                .setPowerOn(powerOn);
        pluginJob.setCustomState(sourceObject.getCustomState());

        // When the job object sets no target name, the image name labels the target in progress
        // reports.
        String targetName = sourceObject.getTargetName() != null ? sourceObject.getTargetName() : image.getName();
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, image.getName(), targetName, accountInfo,
                        request.getJobObjectRunListener()))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo))
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(new AwsJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity,
                        integrationLocatorService, alerter, accountInfo, localJob, jobExecution, sourceObject, null, null, null, null));
    }

    /**
     * The instance the plugin reported, taken into the inventory; null when the run was stopped
     * before one was launched. A finished run without an instance is an error.
     */
    private Ec2Instance accountRecoveredInstance(RunDataCopyResponse copyResponse, Region region, boolean stopped) throws JobRunnerException {
        // Only the finished-state type carries an instance id. Any other last state, or none at
        // all, counts as no instance, and an empty id is treated like null.
        JobStateInfo lastState = copyResponse.getLastPluginJobState();
        String instanceId = lastState instanceof AwsEc2InstanceRecoveryFinishedJobStateInfo finished ? finished.getRecoveredInstanceId() : null;
        if (instanceId == null || instanceId.isEmpty()) {
            if (stopped) {
                return null;
            }
            throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "recovered instance"));
        }
        try {
            // A null result means the instance could not be found in the region. It is turned into
            // a JobRunnerException naming the instance id.
            Ec2Instance instance = awsInstanceJobService.accountInstance(region, instanceId);
            if (instance == null) {
                throw new JobRunnerException(Lang.get("services.inventory.cannot.find", instanceId));
            }
            return instance;
        } catch (JobRunnerException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }
}
