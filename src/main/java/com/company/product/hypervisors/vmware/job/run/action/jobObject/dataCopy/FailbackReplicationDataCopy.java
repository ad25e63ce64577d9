/*
 * Runs the data-copy step of a VMware replica failback job. run checks the job type and delegates
 * to runInternal. It turns the data-copy result into a job-object response, and when that response
 * is ok or stopped it stores the savepoint UUIDs from the target analysis on the run context as
 * temporary savepoints. runInternal builds the plugin request with createDataCopyRequest and
 * repeats the copy once if savepoint corruption or an invalid disk mapping is detected.
 * createDataCopyRequest reads the locked transporters, the differential mode and the bandwidth
 * state that earlier actions left on the contexts. runCount grows after each run and feeds the
 * disk count of later calls on the same instance.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareReplicationService;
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
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackReplicationDataCopy.BEAN_NAME)
@Scope("prototype")
public class FailbackReplicationDataCopy extends AbstractDataCopyVmware {
   /**
    * With prototype scope, each bean instance keeps its own runCount.
    */
   public static final String BEAN_NAME = "VmwareFailbackReplicationDataCopy";

   @Autowired
   private VmwareReplicationService replicationService;
   /**
    * Only REPLICA_FAILBACK jobs are accepted by assertSupportedJob.
    */
   private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

   /**
    * Counts calls of run on this instance, whether they succeed or fail.
    * determineProcessedDiskCount receives this count, so later attempts may ask for a different
    * number of disks.
    */
   private int runCount = 0;

   @Override
   public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
      try {
         Job job = request.getContext().getJob();
         // A failure here ends in the catch below, like any other, and produces a retryable failed
         // response.
         assertSupportedJob(job, SUPPORTED_JOB_TYPE);
         JobRunContext jobRunContext = request.getParentContext();
         JobObjectRunContext jobObjectRunContext = request.getContext();
         // The start time is taken once and shared by both copy attempts and by the target
         // analysis.
         DateTime executionStartTime = DatetimeUtils.getCurrentDatetime();
         RunDataCopyResponse runDataCopyResponse = runInternal(jobRunContext, jobObjectRunContext, executionStartTime, request);
         RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
         // Stopped runs are analysed too; isStopped is passed along so the analysis can tell a
         // partial copy from a complete one.
         if (response.isOk() || response.isStopped()) {
            String[] savepointUuidList = replicationService.analyzeTargetObject(
               runDataCopyResponse,
               executionStartTime,
               request.getContext().getSourceObject(),
               jobObjectRunContext.getSrcInfo(),
               response.isStopped()
            );

            if (savepointUuidList != null) {
               // The first batch sets the list. Later batches are appended, so savepoint UUIDs
               // from several runs build up on the same context.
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
         // Any Throwable is logged and returned as a failed, retryable response rather than
         // thrown. The finally block still increments runCount.
         return RunJobObjectActionResponse.failed(t).setCanRetry(true);
      } finally {
         runCount++;
      }
   }

   private RunDataCopyResponse runInternal(
         JobRunContext jobRunContext,
         JobObjectRunContext jobObjectRunContext,
         DateTime executionStartTime,
         RunJobObjectActionRequest jobObjectActionRequest) throws Exception {
      RunDataCopyRequest request = createDataCopyRequest(
         jobObjectRunContext, jobRunContext, executionStartTime, getLastFailureReason(jobObjectRunContext), jobObjectActionRequest);
      RunDataCopyResponse response = runDataCopyCall(request);

      // A hypervisor differential error blocks further retries and skips the second copy attempt.
      if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
         prohibitRetryOnDifferentialError(jobObjectRunContext, response);
      } else {
         SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
         // Run the copy once more after a savepoint corruption or an invalid disk mapping was detected
         if (savepointCorruptionHandlingService.detectVm(jobObjectRunContext.getSourceObject(), response) ||
             dataCopyProcessingService.detectInvalidDiskMappingError(srcInfo, response, getStopListener())) {
            // The request is rebuilt rather than reused, so values read from the contexts, such as
            // the last failure reason and runCount, are fetched again. There is at most one extra
            // attempt, and its response is returned as it is.
            request = createDataCopyRequest(
               jobObjectRunContext, jobRunContext, executionStartTime, getLastFailureReason(jobObjectRunContext), jobObjectActionRequest);
            response = runDataCopyCall(request);
         }
      }

      return response;
   }

   private RunDataCopyRequest createDataCopyRequest(final JobObjectRunContext jobObjectRunContext, final JobRunContext context,
         final DateTime executionStartTime, final ExtendedCallResult.REASON lastPluginFailureReason, final RunJobObjectActionRequest request) throws Exception {
      // HypervisorPluginHolder, SelectAndLockTransportersResponse and GetDifferentialModeResponse
      // are used below without null checks, so earlier actions must have stored them.
      // BandwidthAllocationState may be absent.
      HypervisorPluginHolder holder = context.getActionState(HypervisorPluginHolder.class);
      SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
      GetDifferentialModeResponse differentialModeResponse = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
      SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
      JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
      final JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());

      // The GENERIC_TRANSPORTER_ERROR flag and runCount let the disk count depend on how earlier
      // attempts ended.
      final int disksToProcess = dataCopyProcessingService.determineProcessedDiskCount(
         ExtendedCallResult.REASON.GENERIC_TRANSPORTER_ERROR == lastPluginFailureReason,
         detectionResponse.getAllocatedLoad(),
         runCount);

      final BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext.getActionState(BandwidthAllocationState.class);
      final JobStopListener stopListener = getPluginStopListener();

      // The job, the job object and the inventory VMs are reattached and read inside
      // gr.readAndReturn. The source VM must exist (getExisting), while the target is read with
      // get and is handled as possibly null by getFailbackName.
      ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
         @Override
         public <T> T execute() throws Exception {
            Job job = gr.reattach(request.getContext().getJob());

            JobObject jobObject = (JobObject) gr.reattach(request.getContext().getSourceObject());

            JobOptions jobOptions = job.getJobOptions();

            VirtualMachine sourceItem =
                  (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());

            VirtualMachine targetItem =
                  (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());

            JobOptions.APP_AWARE_MODE appAwareMode = jobOptions.getApplicationAwareMode();

            // App-aware processing needs both a job mode other than NONE and the object's own
            // flag. For example, VSS_IGNORE_ERRORS with the object flag off gives false for both
            // useAppAware and appAwareIgnoreErrors.
            boolean useAppAware =
                  !JobOptions.APP_AWARE_MODE.NONE.equals(appAwareMode) && jobObject.getAppAwareEnabled();

            boolean appAwareIgnoreErrors = useAppAware &&
                  JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.equals(appAwareMode);

            String targetName = getFailbackName(sourceItem, targetItem);

            BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

            JobProgressListenerImpl progressListener = new JobProgressListenerImpl(alerter, runAsService,
                  sourceItem.getName(), targetName, accountInfo, request.getJobObjectRunListener());

            JobCustomStateListenerImpl customStateListener = new JobCustomStateListenerImpl(
                  alerter, runAsService, gr, jobObject, accountInfo);

            // The positional boolean literals follow the parameter order of
            // prepareReplicationPluginCall, so check its signature before changing them. The
            // result is cast unchecked to the closure's type parameter.
            return (T) replicationService.prepareReplicationPluginCall(
                  EventConstants.ACTIVITY.REPLICATION,
                  executionStartTime,
                  job,
                  jobExecution,
                  jobOptions,
                  jobObject,
                  sourceItem,
                  targetName,
                  detectionResponse.getSourceTransporter(),
                  detectionResponse.getTargetTransporter(),
                  disksToProcess,
                  false,
                  jobObjectRunContext.isSkipSwap(),
                  false,
                  differentialModeResponse.getDifferentialTrackingMode(),
                  differentialModeResponse.getDifferentialTrackingFallbackAction(),
                  differentialModeResponse.isResetHypervisorBeforeRun(),
                  progressListener,
                  customStateListener,
                  stopListener,
                  bandwidthAllocationState == null ? null : bandwidthAllocationState.getBandwidthLimit(),
                  useAppAware,
                  appAwareIgnoreErrors,
                  true,
                  false
            );
         }
      });

      return new RunDataCopyRequest()
         .setSrcInfo(srcInfo)
         .setPluginRequest(pluginJobRequest)
         .setPluginJobService(pluginJobService)
         .setContext(jobObjectRunContext);
   }

   @Override
   protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
      com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
      // The target is applied to the last plugin job before the base class closes that call.
      replicationService.applyTargetToLastPluginJob(pluginJob, sourceObject);
      super.closeLastPluginCall(sourceObject);
   }

   /**
    * Uses the existing target's name when there is one. Otherwise it uses the source's original
    * name, or the source name plus a localized failback suffix. For example, with no target and no
    * original info, source "web01" becomes "web01" followed by the text of
    * services.job.utils.failback.
    */
   private String getFailbackName(VirtualMachine sourceVm, VirtualMachine targetVm) {

      String vmName = targetVm != null ? targetVm.getName() : null;
      if (vmName == null) {
         OriginalInfo originalInfo = sourceVm.getOriginalInfo();
         vmName = originalInfo != null ? originalInfo.getName() : sourceVm.getName() + Lang.get("services.job.utils.failback");
      }

      return vmName;
   }
}
