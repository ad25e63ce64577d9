/*
 * Per-object data copy for failback and site recovery jobs, replicating a failed-over EC2 instance
 * back into an AMI. run builds a plugin ExecuteJobRequest inside a read closure from the failover
 * target instance, the job execution and the progress listeners. It adds the quiescing service
 * only when the object context holds agent state, then hands the request to runDataCopyCall. When
 * the copy ends ok or stopped, analyzeTargetObject reads the final plugin state and, if it carries
 * an AMI id, accounts that AMI and its savepoints in the target region. It also records the AMI's
 * vid on the object context. Any throwable ends as a retriable failed response.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountAmiResponse;
import com.company.product.hypervisors.aws.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsReplicationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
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
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Failback replication data copy
 *
 */
@Component(FailbackReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopy {

  public static final String BEAN_NAME = "AwsFailbackReplicationDataCopy";

  @Autowired
  private AwsDiscoveryService awsDiscoveryService;

  /**
   * When an agent is installed this service is cast to QuiescingServiceImpl, so in that case it
   * must be that implementation.
   */
  @Autowired
  private QuiescingService quiescingService;

  @Autowired
  private HypervisorDiscoveryService hypervisorDiscoveryService;

  @Autowired
  private AwsReplicationService replicationService;

  /**
   * Only failback jobs and the failback actions of site recovery jobs run this data copy.
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK, Job.TYPE.SITE_RECOVERY);

  @Override
  public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
    try {
      Job job = request.getContext().getJob();
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);

      JobRunContext jobRunContext = request.getParentContext();
      JobObjectRunContext jobObjectRunContext = request.getContext();

      // The start time is taken once and passed into the plugin call through the request builder.
      DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
      RunDataCopyResponse runDataCopyResponse = runInternal(jobRunContext, jobObjectRunContext, executionStartTime,
           request);

      RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
      // A stopped copy may still have reached a finished state carrying an AMI id, so analysis
      // runs for stopped as well as ok. A failed copy skips it.
      if (response.isOk() || response.isStopped()) {
        analyzeTargetObject(request, runDataCopyResponse, jobObjectRunContext.getSourceObject(),
             jobObjectRunContext.getSrcInfo(), response.isStopped());
      }

      return response;
    } catch (Throwable t) {
      alerter.error(t);
      // Unlike the job-level actions, failures here, including those from AMI accounting, are
      // marked retriable.
      return RunJobObjectActionResponse.failed(t).setCanRetry(true);
    }
  }

  private RunDataCopyResponse runInternal(JobRunContext jobRunContext, JobObjectRunContext jobObjectRunContext,
       DateTime executionStartTime, RunJobObjectActionRequest jobObjectActionRequest) throws Exception {
    RunDataCopyRequest copyDataRequest = createDataCopyRequest(jobObjectRunContext, jobRunContext,
         executionStartTime, jobObjectActionRequest);

    return runDataCopyCall(copyDataRequest);
  }

  private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext,
       final JobRunContext jobRunContext, final DateTime executionStartTime,
       final RunJobObjectActionRequest request) throws Exception {
    SourceObject jobObject = jobObjectRunContext.getSourceObject();

    // Expects an earlier job-level action to have stored the plugin holder in the job run context,
    // and the plugin job service is then picked by the source's hypervisor type.
    HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
    final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
    final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());

    final JobStopListener stopListener = getPluginStopListener();

    // Entities are loaded and the plugin request is assembled inside a read closure, and the
    // generic result is cast unchecked to the request type.
    ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      @SuppressWarnings("unchecked")
      public <T> T execute() throws Exception {
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // get entities
        Job job = gr.reattach(jobObjectRunContext.getJob());
        JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

        // prepare parameters
        Ec2Instance sourceItem = InventoryUtils.getExisting(gr, jobObjectRunContext.getFailoverTargetVid());
        // No AMI exists yet; the AMI is found only after the plugin finishes, in
        // analyzeTargetObject.
        Ami targetItem = null;
        String targetName = sourceItem.getName();

        JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService,
             sourceItem.getName(), sourceItem.getName(), accountInfo, request.getJobObjectRunListener());
        JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(alerter, runAsService, gr,
             jobObject, accountInfo);

        // Agent presence is inferred from an AgentHolder in the object context's action state, and
        // the stop listener and context must be set on the quiescing service before it is handed
        // on.
        boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);
        if (agentInstalled) {
          ((QuiescingServiceImpl) quiescingService).setJobStopListener(stopListener);
          ((QuiescingServiceImpl) quiescingService).init(jobObjectRunContext);
        }
        // Passes the quiescing service only when an agent is installed, otherwise null.
        return (T) replicationService.preparePluginCall(EventConstants.ACTIVITY.REPLICATION, job, jobExecution,
             job.getJobOptions(), jobObject, sourceItem, targetItem, targetName, executionStartTime,
             progressListener, customStateListener, stopListener,
             agentInstalled ? FailbackReplicationDataCopy.this.quiescingService : null);
      }
    });

    return new RunDataCopyRequest().setSrcInfo(srcInfo)
         .setPluginRequest(pluginJobRequest).setPluginJobService(pluginJobService)
         .setContext(jobObjectRunContext);
  }

  @Override
  protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
    getLastPluginJob();

    super.closeLastPluginCall(sourceObject);
  }

  private void analyzeTargetObject(RunJobObjectActionRequest request, RunDataCopyResponse runDataCopyResponse,
       SourceObject jo, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
    JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();

    JobObjectRunContext actionItemContext = request.getContext();
    // Only a finished-replication state triggers AMI accounting; any other final state, or none,
    // leaves the target untouched.
    if (lastJobState != null && lastJobState instanceof AwsEc2ReplicationFinishedJobStateInfo) {
      AwsEc2ReplicationFinishedJobStateInfo finishedJob = (AwsEc2ReplicationFinishedJobStateInfo) lastJobState;

      // Without an AMI id nothing can be accounted. If the run was not stopped, the exception
      // names the source object and run's catch turns it into a retriable failure.
      if (finishedJob.getAmiId() == null) {
        if (wasStopped) {
          // we were stopped at the very end, so no amiId was reported
          return;
        }
        throw new JobRunnerException(
             Lang.get("aws.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
      }

      SourceObject jobObject = gr.reattach(jo);

      try {
        // create ami
        final String finalTargetLuVid = jobObject.getTargetLuVid();
        // The region supplies both the discovery item and the region uuid for the AMI and
        // savepoint requests.
        Region targetRegion = gr.readAndReturn(new ExecuteAndReturnClosure() {
          @SuppressWarnings("unchecked")
          @Override
          public <T> T execute() throws Exception {
            Region result = InventoryUtils.getExisting(gr, finalTargetLuVid);
            // load the discovery item while still inside the read closure
            org.hibernate.Hibernate.initialize(result.getDiscoveryItem());
            return (T) result;
          }
        });
        AccountAmiRequest accountRequest = new AccountAmiRequest().setDi(targetRegion.getDiscoveryItem())
             .setRegionUuid(targetRegion.getUuid()).setAmiId(finishedJob.getAmiId())
             .setReplicaUuid(finishedJob.getReplicaUuid());
        // The discovery service accounts the AMI by id and replica uuid in the target region and
        // returns the resulting Ami inventory item.
        AccountAmiResponse accountResponse = awsDiscoveryService.accountAmi(accountRequest);
        Ami targetItem = accountResponse.getAmi();
        // The AMI is registered as a volatile virtual machine object, and its vid is kept on the
        // object context as the temporary AMI.
        hypervisorDiscoveryService.createVirtualMachineVolatileObject(targetItem);
        actionItemContext.setTemporaryAmiVid(InventoryTypeService.toVid(targetItem));

        // The failover instance's type is passed with the savepoint request alongside the new AMI
        // and replica uuid.
        Ec2Instance sourceInstance = InventoryUtils.get(gr, actionItemContext.getFailoverTargetVid());
        AccountSavepointsRequest savepointsRequest = new AccountSavepointsRequest()
             .setDi(targetRegion.getDiscoveryItem()).setRegionId(targetRegion.getUuid()).setAmi(targetItem)
             .setReplicaUuid(finishedJob.getReplicaUuid()).setInstanceType(sourceInstance.getInstanceType());
        awsDiscoveryService.accountSavepoints(savepointsRequest);
      } catch (Throwable t) {
        throw new JobRunnerException(t);
      }
    }
  }
}
