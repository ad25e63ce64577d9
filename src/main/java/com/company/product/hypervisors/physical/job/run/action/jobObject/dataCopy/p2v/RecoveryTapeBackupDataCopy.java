/*
 * Recovers a backup stored on tape cartridges into a VMware virtual machine, one savepoint at a
 * time. It handles only the recovery-from-tape job type and backup-object sources. run builds the
 * ordered savepoint queue on the first call, then drives runBySavepoint for each entry and splits
 * the progress range among the passes. runBySavepoint locks resources, gets a plugin request from
 * preparePluginCall, runs the data copy and records cartridge reading, moving to further
 * cartridges when a savepoint is incomplete. After the last pass, analyzeTargetObject finds the
 * recovered VM in inventory and links it to the job object, or turns the result into a skip.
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
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.TapeBackupRecoveryFinishedJobStateInfo;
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
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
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
import com.company.product.services.job.run.jobRunner.reporting.AggregatedJobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.RecoveredVmInventorySkipNotifier;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToVmJobService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so the savepoint queue,
 * counters and prepared name held in fields below belong to that one instance.
 */
@Component("PhysicalToVmwareRecoveryTapeBackupDataCopy")
@Scope("prototype")
public class RecoveryTapeBackupDataCopy extends AbstractDataCopyPhysical {

  /**
   * Used in preparePluginCall to select the savepoint whose disk and NIC mappings and encryption
   * options apply to the plugin job.
   */
  @Autowired
  private SavepointService savepointService;

  /**
   * Resolves disk, NIC and config-file storage targets in preparePluginCall; the qualifier picks
   * the physical-to-VMware variant among beans of this type.
   */
  @Autowired
  @Qualifier("PhysicalToVmwareRecoveryMappingResolver")
  private RecoveryMappingResolver mappingResolver;

  /**
   * Used only when a target transporter was selected, to find the VM and host behind it for the
   * plugin's transporter info.
   */
  @Autowired
  protected VmwareTransporterVmResolver vmwareTransporterVmResolver;

  @Autowired
  protected VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

  /**
   * Accounts the recovered VM into inventory in analyzeTargetObject, using the identifier reported
   * by the plugin.
   */
  @Autowired
  protected VmwareDiscoveryService vmwareDiscoveryService;

  /**
   * Calculates savepoints, locks resources, picks cartridges and records cartridge reading
   * activity around each pass.
   */
  @Autowired
  private RecoveryTapeBackupToVmJobService recoveryTapeBackupToVmJobService;

  @Autowired
  protected TapeCartridgeService tapeCartridgeService;

  /**
   * Told about a recovered VM that could not be added to inventory, just before the pass is turned
   * into a skip.
   */
  @Autowired
  private RecoveredVmInventorySkipNotifier recoveredVmInventorySkipNotifier;

  /**
   * Target VM name from the latest preparePluginCall; resolveRecoveredVmName falls back to the
   * source name while it is still null.
   */
  private String preparedTargetVmName;

  /**
   * Working queue of savepoints for this job object. run fills it once, may put the newest at the
   * head a second time, and removes each entry after a pass that ends OK or skipped, so a later
   * run of this instance resumes with what is left.
   */
  protected List<Savepoint> savepoints = new ArrayList<>();
  /**
   * Number of savepoints selected, counted before the head is duplicated; it sets the pass count
   * and the last-pass test.
   */
  private int recoverySpCount = 0;
  /**
   * Passes finished so far; it is both the index of the current pass and the multiplier for its
   * progress offset.
   */
  private int recoveredSpCount = 0;
  /**
   * True when exactly one savepoint was selected; that single pass is then treated as the last
   * one.
   */
  private boolean singleSavepoint = false;

  /**
   * run rejects any other job type or source type through the assert calls below.
   */
  private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS_FROM_TAPE);
  private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

  @Override
  public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
    // Any throwable from the steps below, including a missing action state, ends as a failed
    // response that allows a retry.
    try {
      JobObjectRunContext jobObjectRunContext = request.getContext();
      Job job = jobObjectRunContext.getJob();
      assertSupportedJob(job, SUPPORTED_JOB_TYPE);

      JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
      assertSupportedSourceType(jobObject, SUPPORTED_JO_TYPE);

      RecoveryBackupFromTapeJobObjectState recoveryState =
          request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

      // No stored recovery state means the queue has not been built yet; later runs keep the
      // current state and use whatever is left in the field queue.
      if (recoveryState == null) {
        // first run, calculate the savepoints for recovery
        RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService.calcRecoverySavepoints(request);
        // A failed calculation is returned as is, before any counter or queue is set.
        if (response.isFail()) {
          return response;
        }
        // Read again because calcRecoverySavepoints leaves the state in the context; the
        // savepoints listed there become the queue.
        recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
        savepoints.addAll(recoveryState.getSavepointsForRecovery());
        recoverySpCount = savepoints.size();
        singleSavepoint = recoverySpCount == 1;
        // Example with s1, s2 and s3 selected: the queue becomes s3, s1, s2, s3, so s3 is
        // recovered first and once more at the end.
        if (savepoints.size() > 1) {
          // always recover last sp first for selected last sp
          savepoints.add(0, savepoints.get(savepoints.size() - 1));
        }
        // set isNext flag to false
        request.getParentContext().setNextSavepoint(false);
      }

      // The original listener is kept for reporting overall progress. The request gets the
      // aggregate, which is told how many passes to expect.
      JobObjectRunListener jobObjectRunListener = request.getJobObjectRunListener();
      // The original progress listener supplies both the full scale, 10000 or 100 depending on
      // isHighPrecision, and the sub-range each pass reports into.
      ProgressListener progressListener = jobObjectRunListener.getProgressListener();
      // with more than one savepoint the duplicated head adds one pass
      int spPassCount = recoverySpCount > 1 ? recoverySpCount + 1 : recoverySpCount;
      // for multiple savepoints aggregate them
      AggregatedJobObjectRunListener aggregatedJobObjectRunListener = new AggregatedJobObjectRunListener(
          alerter, request.getJobObjectRunListener(), spPassCount);

      // The empty check avoids a division by zero when no savepoints were selected. Integer
      // division drops the remainder: 3 savepoints run in 4 passes and give 10000 / 4 = 2500 in
      // high precision, or 100 / 4 = 25.
      int spProgressSpan = savepoints.isEmpty() ? 0 :
          (progressListener.isHighPrecision() ? 10000 : 100) / spPassCount;
      // Holds the latest SKIPPED response. The loop keeps going after a skip, and this response
      // replaces the success result at the end.
      RunJobObjectActionResponse skippedResponse = null;

      // Iterating over the field list itself means a pass that returns early leaves its savepoint
      // and all later ones queued for the next run.
      Iterator<Savepoint> iterator = savepoints.iterator();
      while (iterator.hasNext()) {
        // Checked before each pass, so a stop between passes returns before the next savepoint is
        // touched.
        if (isStopped()) {
          return RunJobObjectActionResponse.stopped();
        }
        Savepoint savepoint = iterator.next();
        jobObject = gr.reattach(jobObject);

        // The create-VM message is logged while the job object has no custom state. The numbered
        // message below is logged with a single savepoint or once custom state exists, so a single
        // savepoint with no state logs both.
        if (jobObject.getCustomState() == null) {
          alerter.l7info(Options.prefixedBy(jobObject, savepoint),
              "services.tape.job.action.run.sp.create.vm");
        }
        if (singleSavepoint || jobObject.getCustomState() != null) {
          alerter.l7info(Options.prefixedBy(jobObject, savepoint), "services.tape.job.action.run.sp",
              recoveredSpCount + 1, recoverySpCount);
        }

        // With three savepoints, recoverySpCount is 3 and passes run with recoveredSpCount 0 to 3.
        // Only the fourth pass, the repeated s3, is last. With one savepoint, its only pass is
        // last.
        boolean lastSavepoint = singleSavepoint || recoveredSpCount == recoverySpCount;
        // Start of this pass's range: with a span of 2500, the second pass covers 2500 to 5000.
        int progress = recoveredSpCount * spProgressSpan;

        // set sp progress listener wrapping the original progress listener
        ProgressListener spProgressListener = progressListener
            .withSpan(progress, (recoveredSpCount + 1) * spProgressSpan);
        // The aggregate forwards to the sub-range listener for this pass. It is put on the request
        // so runBySavepoint and the plugin listeners report through it.
        aggregatedJobObjectRunListener.setProgressListener(spProgressListener);
        request.setJobObjectRunListener(aggregatedJobObjectRunListener);

        RunJobObjectActionResponse response = runBySavepoint(request, savepoint, lastSavepoint);

        // OK and SKIPPED go on to the next savepoint. STOPPED and FAILED close the data-copy step
        // and return at once, leaving this savepoint queued.
        switch (response.getResult()) {
          case OK:
            break;
          case SKIPPED:
            skippedResponse = response;
            break;
          case STOPPED:
          case FAILED:
            aggregatedJobObjectRunListener.finishDataCopy();
            return response;
          default:
            // An unknown result raises an exception, which the outer catch turns into a retryable
            // failure.
            throw new FeatureNotSupportedException("unknown response type: " + response.getResult());
        }

        // more savepoints follow - set next savepoint flag
        if (!savepoint.getId().equals(savepoints.get(savepoints.size() - 1).getId())) {
          // The check runs before the entry is removed and compares it with the queue tail. For
          // s3, s1, s2, s3, the first and last passes match the tail and leave the flag unchanged,
          // while s1 and s2 set it.
          request.getParentContext().setNextSavepoint(true);
        }

        // Removed only after a pass that ended OK or SKIPPED, so a rerun does not repeat it.
        iterator.remove(); // remove the savepoint from the list
        try {
          // Errors from closing the plugin call are only logged; the pass still counts as done.
          if (lastSavepoint) {
            closeLastPluginCall(jobObject);
          }
        } catch (Throwable t) {
          alerter.error(t);
        }
        // Counted after the pass, so the next pass's range and the last-pass test move forward.
        recoveredSpCount++;

        // Reported on the original listener as the end of this pass. For example, after the second
        // of four high-precision passes it reports 5000, and the log divides by 100 to show 50.0,
        // or 0.5 on the 100 scale.
        progress = recoveredSpCount * spProgressSpan;
        jobObjectRunListener.reportProgress(progress);
        alerter.l7info("services.jobrunner.jo.action.backup.done.sp",
            savepoint.getUuid(), (float) progress / 100);
      } // while

      // With no finished pass, such as an empty queue, the data-copy step is marked skipped
      // instead of finished.
      if (recoveredSpCount == 0) {
        aggregatedJobObjectRunListener.skipStepDataCopy();
      } else {
        aggregatedJobObjectRunListener.finishDataCopy();
      }
      // A skip from any pass wins over success, but only the last skip response is returned.
      return skippedResponse != null ? skippedResponse : RunJobObjectActionResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunJobObjectActionResponse.failed(t)
          .setCanRetry(true);
    }
  }

  /**
   * Runs one recovery pass for a savepoint from the cartridge currently set in the recovery state.
   * When the copy fails because the savepoint continues on another cartridge, it selects the next
   * cartridge and calls itself again with the same arguments.
   */
  private RunJobObjectActionResponse runBySavepoint(RunJobObjectActionRequest request,
      Savepoint savepoint, boolean lastSavepoint) {
    try {
      // Resources are selected and locked first, for every pass and every cartridge retry; a
      // non-OK result is returned unchanged and nothing else runs.
      RunJobObjectActionResponse response = recoveryTapeBackupToVmJobService
          .selectAndLockJobResources(request, savepoint);
      if (!response.isOk()) {
        return response;
      }

      JobRunContext jobRunContext = request.getParentContext();
      JobObjectRunContext jobObjectRunContext = request.getContext();
      Job job = jobObjectRunContext.getJob();
      JobObject jobObject = gr.reattach(jobObjectRunContext.getSourceObject());
      JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

      TapeCartridgeExecutionOrderState tapeJobState = jobObjectRunContext
          .getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
      RecoveryBackupFromTapeJobObjectState recoveryState =
          request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);

      HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);

      SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext
          .getActionState(SelectAndLockTransportersResponse.class);

      SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();
      BackupObject sourceItem = InventoryUtils
          .getExisting(gr, jobObject.getSourceVid());
      // The plugin job service is chosen by the hypervisor type of the backup object being
      // recovered.
      JobService pluginJobService = holder.getJobService(sourceItem.getHvType());

      // Fixed at one disk and passed through unchanged to the plugin job.
      int disksToProcess = 1;
      TransporterHost sourceTransporter = detectionResponse.getSourceTransporter();
      TransporterHost targetTransporter = detectionResponse.getTargetTransporter();
      BandwidthAllocationState bandwidthAllocationState = jobObjectRunContext
          .getActionState(BandwidthAllocationState.class);

      // The cartridge and the savepoint sent to the plugin come from the recovery state. The
      // savepoint parameter is used for locking, log prefixes and the recursive retry.
      TapeCartridge sourceCartridge = gr.reattach(recoveryState.getCurrentCartridge());

      // calculate is it last savepoint or is there more cartridges to it
      boolean lastSavepointPart = recoveryTapeBackupToVmJobService
          .isLastSavepointPart(recoveryState.getCurrentSavepoint(), sourceCartridge);

      alerter.l7info(Options.prefixedBy(jobObject, savepoint, sourceCartridge), "services.tape.job.run.by.sp",
          lastSavepoint, lastSavepointPart);

      // The anonymous closure captures the locals above, which Java requires to be effectively
      // final. The listener it passes is the aggregate that run placed on the request.
      ExecuteJobRequest pluginJobRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
        @Override
        public <T> T execute() throws Exception {
          return (T) preparePluginCall(
              jobObject, jobExecution, sourceTransporter, targetTransporter,
              jobRunContext.getJobRunStatistics().getJobStarted(), disksToProcess,
              request.getJobObjectRunListener(), bandwidthAllocationState == null ? null :
                  bandwidthAllocationState.getBandwidthLimit(), sourceCartridge,
              recoveryState.getCurrentSavepoint(), lastSavepoint, lastSavepointPart,
              jobRunContext.isNextSavepoint());
        }
      });

      // Cartridge reading is recorded as started before the copy. It is closed as finished for OK
      // or stopped results and as failed for failed ones.
      recoveryTapeBackupToVmJobService.startReadingCartridgeActivity(tapeJobState,
          sourceCartridge, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());

      RunDataCopyRequest runDataCopyRequest = new RunDataCopyRequest()
          .setSrcInfo(srcInfo)
          .setPluginRequest(pluginJobRequest)
          .setPluginJobService(pluginJobService)
          .setContext(jobObjectRunContext);

      RunDataCopyResponse runDataCopyResponse = runDataCopyCall(runDataCopyRequest);
      response = createResponse(runDataCopyResponse);

      if (!response.isFail()) {
        if (response.isOk() || response.isStopped()) {
          recoveryTapeBackupToVmJobService.finishReadingCartridge(tapeJobState,
              sourceCartridge,
              recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
              getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());

          // Only the last pass checks the recovered VM. A stopped pass is still examined, so a
          // missing VM identifier there is not treated as an error.
          if (lastSavepoint) {
            String skipReason = analyzeTargetObject(runDataCopyResponse, jobObject, srcInfo,
                response.isStopped());
            // A skip reason turns an OK pass into SKIPPED after the notifier is told; a stopped
            // pass keeps STOPPED even when a reason comes back.
            if (skipReason != null && response.isOk()) {
              recoveredVmInventorySkipNotifier.notifyRecoveredVmNotAccounted(jobObject,
                  resolveRecoveredVmName(srcInfo));

              response = RunJobObjectActionResponse.skipped(skipReason);
              return response;
            }
          }
        }
      } else {
        // can be null
        TapeBackupRecoveryFinishedJobStateInfo jobStateInfo = null;
        // Finished-state details are passed only when the plugin's last state is the tape-recovery
        // finished type.
        if (runDataCopyResponse.getLastPluginJobState() != null &&
            runDataCopyResponse.getLastPluginJobState()
                instanceof TapeBackupRecoveryFinishedJobStateInfo) {
          jobStateInfo = (TapeBackupRecoveryFinishedJobStateInfo) runDataCopyResponse
              .getLastPluginJobState();
        }
        recoveryTapeBackupToVmJobService.finishReadingFailedCartridgeActivity(job, jobObject,
            jobStateInfo, tapeJobState, sourceCartridge,
            recoveryTapeBackupToVmJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
            getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());

        // A failed pass clears the next-savepoint flag, so any retry below is built with
        // nextSavepoint false.
        jobRunContext.setNextSavepoint(false);

        // The retry relies on selectNextCartridge moving the recovery state to another cartridge.
        // Recursion goes on only while that call returns OK and the copy keeps failing this way.
        if (runDataCopyResponse.isFailedByIncompleteSavepoint()) {
          // check if there is more cartridges to select for current savepoint
          response = recoveryTapeBackupToVmJobService.selectNextCartridge(request);
          if (!response.isOk()) {
            return response;
          }
          // retry current savepoint
          return runBySavepoint(request, savepoint, lastSavepoint);
        }
      }
      return response;
    } catch (Throwable t) {
      alerter.error(t);
      // A JobActionException decides retrying through its isCanRetry; any other throwable allows a
      // retry.
      return RunJobObjectActionResponse.failed(t)
          .setCanRetry(!(t instanceof JobActionException) ||
              ((JobActionException) t).isCanRetry());
    }
  }

  /**
   * Fixed weights for the run and post-run phases, the same for every context.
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
   * Gives the last plugin job the target VM linked to the job object before the base class closes
   * it. With no last plugin job, no target vid or no VM found, the job is closed without it.
   */
  @Override
  protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
    com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
    if (pluginJob != null) {
      JobObject jobObject = gr.reattach(sourceObject);
      if (jobObject.getTargetVid() != null) {
        VirtualMachine vm = InventoryUtils.get(gr, jobObject.getTargetVid());
        if (vm != null) {
          ((PhysicalToVmwareTapeBackupRecoveryJob) pluginJob)
              .setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
        }
      }
    }
    super.closeLastPluginCall(sourceObject);
  }

  /**
   * Builds the plugin request for one pass: the plugin job with cartridge storage, target host,
   * mappings, sizing, options and encryption info, plus the listeners and lock service it reports
   * to. It also records the target VM name, and throws when the savepoint is encrypted but needs a
   * password.
   */
  private ExecuteJobRequest preparePluginCall(JobObject jobObject, JobExecution jobExecution,
      TransporterHost sourceTransporter, TransporterHost targetTransporter, DateTime startTime,
      int disksToProcess, JobObjectRunListener jobObjectRunListener,
      @N Long bandwidthLimit, TapeCartridge tapeCartridge, Savepoint savepoint,
      boolean lastSavepoint, boolean lastSavepointPart, boolean nextSavepoint)
      throws Exception {
    jobObject = gr.reattach(jobObject);
    jobExecution = gr.reattach(jobExecution);
    Job job = jobObject.getJob();
    PhysicalToVmwareTapeBackupRecoveryJob pluginJob = new PhysicalToVmwareTapeBackupRecoveryJob();

    BackupObject sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
    // The target location vid is split into a type and id pair to load it. Its discovery item must
    // be a VMware one, or the casts below throw.
    Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(jobObject.getTargetLuVid());
    Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
    // targetItem may be null; the plugin job then gets no target VM.
    VirtualMachine targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());
    VmwareDiscoveryItem targetDi = (VmwareDiscoveryItem) ((DiscoveryItemAware) targetLu)
        .getDiscoveryItem();

    TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sourceTransporter);
    // Without a target transporter, both the VM lookup and the transporter info stay null, and the
    // volatile-object listener gets no transporter discovery item.
    ResolveTransporterVmResponse targetTransporterVmResponse =
        targetTransporter != null ?
            vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter) : null;
    VmwareTransporterHostInfo targetTransporterInfo = null;
    if (targetTransporter != null) {
      targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(targetTransporter,
          targetTransporterVmResponse.getHostInfo(), targetTransporterVmResponse.getVirtualMachine());
    }

    TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);

    // get appropriate savepoint vid for recovery
    Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
    // A job object without a savepoint vid passes a null id. The selection drives the disk and NIC
    // mappings and the encryption info; the savepoint the plugin reads comes from the parameter
    // instead.
    SavepointSelectionResponse spSelectionResult = savepointService
        .selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);

    // create vdisk mapping.
    Map<String, String> vdiskMapping = dataCopyProcessingService
        .createDiskMappingForRecovery(job, jobObject, getActivityType(),
            spSelectionResult, mappingResolver);
    // The disk map is converted to the plugin's list form for the mapping info.
    List<DiskMappingInfo> listDisk = createListDiskMappingInfoFromDiskMapping(vdiskMapping, jobObject);

    Map<String, String> vnicMapping = dataCopyProcessingService
        .createNicMappingForRecovery(jobObject, spSelectionResult, mappingResolver);

    JobOptions jobOptions = job.getJobOptions();
    // The name depends on job type and naming option, built from the source name and the job
    // object's target name. It is also kept in preparedTargetVmName for skip messages.
    String targetVmName = jobOperationUtilityService.createTargetObjectName(job.getType(),
        jobOptions.getNamingType(), sourceItem.getName(), jobObject.getTargetName());

    // The initial VM annotation carries the application name and a formatted date.
    String annotation = Lang.get("physical.services.job.execution.annotation",
        BrandingResolver.getApplicationName(),
        RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));

    preparedTargetVmName = targetVmName;

    // Without a chosen target folder, folderMorId stays null in the mapping info.
    String folderMorId = null;
    Folder folder = InventoryUtils.get(gr, jobObject.getTargetVmFolderVid());
    if (folder != null) {
      folderMorId = folder.getMorId();
    }

    String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(jobObject);
    BackupRecoveryMappingInfo mappingInfo =
        new BackupRecoveryMappingInfo(targetConfigStorageMorId, folderMorId, listDisk, vnicMapping);

    JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class,
        jobOptions.getTransporterMode());
    // Data encryption is on only for the NORMAL mode and thin conversion only for FORCE_THIN; any
    // other value leaves them off.
    boolean useEncryption = JobOptions.ENCRYPTION_MODE.NORMAL.equals(jobOptions.getEncryptionMode());
    boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
    JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter,
        targetTransporter, job, sourceItem, false);

    // The start time is shifted to the job's timezone. It is also sent as English text in the same
    // timestamp layout as the annotation.
    DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());

    BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService
        .getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobObject.getEncryptionPasswordId());
    // An encrypted savepoint that still needs a password raises an alarm event and fails before
    // anything reaches the plugin. runBySavepoint's catch then reads the exception's isCanRetry.
    if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
      alarm(new EventBecr002(job, sourceItem, describe(job)));
      throw new JobActionException(Lang.get(
          "services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
    }

    // Encrypted backups also require the source and target transporters to pass a compatibility
    // check.
    if (backupEncryptionInfo.isUseBackupEncryption()) {
      validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
    }

    // Each call makes a new random UUID, so every pass and every cartridge retry is a separate
    // plugin job. The last-recovery-point flag needs both the last pass and the final cartridge
    // part of its savepoint.
    pluginJob
        .setName(job.getName())
        .setInitialAnnotation(annotation)
        .setUuid(UUID.randomUUID().toString())
        .setJobStartDate(jobStart)
        .setSourceTransporter(sourceTransporterInfo)
        .setTargetTransporter(targetTransporterInfo)
        .setDisksToProcess(disksToProcess)
        .setSourceBackupDataStorage(recoveryTapeBackupToVmJobService.getPluginBackupDataStorage(tapeCartridge))
        .setTargetHostInfo(targetHostInfo)
        .setNumberOfCpus(jobObject.getNumberOfCpus())
        .setNumberOfCores(jobObject.getNumberOfCores())
        .setMemorySize(jobObject.getMemorySize())
        .setSourceBackupObject(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
        .setTargetVm(targetItem == null ? null :
            new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
        .setSingleRecoveryPoint(singleSavepoint)
        .setLastRecoveryPoint(lastSavepoint && lastSavepointPart)
        .setMappingInfo(mappingInfo)
        .setTargetVmName(targetVmName)
        .setSourceSavepointIdentifier(savepoint.getUuid())
        .setInternalSourceIdentifier(savepoint.getInternalSavepointIdentifier())
        .setNextSavepoint(nextSavepoint)
        .setPowerVmOn(jobOptions.getPowerVmsOn())
        .setGenerateMac(jobOptions.getGenerateMac())
        .setConvertToThinDisk(convertToDiskToThin)
        .setNetworkAccelerationMode(networkAccelerationMode)
        .setTransporterMode(transporterMode)
        .setEncryptData(useEncryption)
        .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart,
            LocaleUtils.getTimestampFormat10()))
        .setBandwidthLimit(bandwidthLimit)
        .setProfilingEnabled(jobOptions.isProfilingEnabled())
        .setBackupEncryptionInfo(backupEncryptionInfo);

    // set custom job data
    pluginJob.setCustomState(jobObject.getCustomState());

    // One account info is shared by all the listeners and the lock service built below.
    BasicAccountInfo accountInfo = BasicAccountInfo.create();

    // Plugin progress goes to the listener passed in, which run sets to the aggregate for the
    // current pass.
    JobProgressListenerImpl jpl = new JobProgressListenerImpl(alerter, runAsService,
        sourceItem.getName(), targetVmName, accountInfo, jobObjectRunListener);
    // Custom state reported by the plugin is written to the job object; its presence changes run's
    // log messages on later passes.
    JobCustomStateListenerImpl csl = new JobCustomStateListenerImpl(alerter, runAsService,
        gr, jobObject, accountInfo);
    VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService,
        gr, runAsService, accountInfo, job, null, targetDi, null,
        targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(),
        activity);
    PluginEventListener jel = new PhysicalJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION,
        activity, integrationLocatorService, alerter, accountInfo, job,
        jobExecution, jobObject, sourceTransporter, targetTransporter, null, null);
    // Locks requested by the plugin are owned by the job and carry the replication-job-run reason.
    PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
        LockOwner.create(job), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);

    return new ExecuteJobRequest()
        .setJob(pluginJob)
        .setJobProgressListener(jpl)
        .setCustomStateListener(csl)
        .setJobVolatileObjectListener(vol)
        .setJobStopListener(getPluginStopListener())
        .setJobEventListener(jel)
        .setLockService(pluginLockService);
  }

  /**
   * Returns null when nothing needs skipping, a skip message when the recovered VM's host is not
   * visible in the tenant, or throws when the VM cannot be found. Plugin states other than the
   * tape-recovery finished state also give null.
   */
  private String analyzeTargetObject(RunDataCopyResponse runDataCopyResponse,
      JobObject jobObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {

    JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
    if (!(lastJobState instanceof TapeBackupRecoveryFinishedJobStateInfo)) {
      return null;
    }
    TapeBackupRecoveryFinishedJobStateInfo finishedJob = (TapeBackupRecoveryFinishedJobStateInfo) lastJobState;
    // A missing recovered VM identifier is accepted only after a stop; otherwise the pass fails
    // with an error naming the source.
    if (finishedJob.getRecoveredVmIdentifier() == null) {
      if (wasStopped) {
        return null;
      }
      throw new JobRunnerException(
          Lang.get("physical.services.jobrunner.jo.action.backup.recovery.no.vm2", srcInfo.getName()));
    }

    jobObject = gr.reattach(jobObject);
    VmDiscoverySkipReason accountSkipReason = null;

    // Any error while accounting the VM, including a failed cast of the target location, is
    // rethrown as JobRunnerException.
    try {
      String targetVid = jobObject.getTargetLuVid();
      AccountVirtualMachineRequest accountRequest =
          gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
              DiscoveryItemAware<VmwareDiscoveryItem> targetLu = InventoryUtils
                  .getExisting(gr, targetVid);
              String morId = finishedJob.getRecoveredVmIdentifier();
              // The VM is looked up by the plugin's identifier within the datacenter of the target
              // location, which the cast requires to know its datacenter.
              return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu)
                  .getDatacenter());
            }
          });
      AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService
          .accountVirtualMachine(accountRequest);

      VirtualMachine vm = accountResponse.getVm();
      accountSkipReason = accountResponse.getSkipReason();
      // A found VM becomes the job object's target and is saved right away; a null VM leaves the
      // target vid as it was.
      if (vm != null) {
        vm = gr.reattach(vm);
        jobObject.setTargetVid(InventoryTypeService.toVid(vm));
        gr.save(jobObject);
      }
    } catch (Throwable t) {
      throw new JobRunnerException(t);
    }

    // Any target vid, new or already present, makes the job object apply its edit changes in a
    // gr.write block, and the method returns with no skip.
    if (jobObject.getTargetVid() != null) {
      // set obj properties
      try {
        // Copied to a final local so the lambda can capture it.
        JobObject finalJobObject = jobObject;
        gr.write(() -> {
          JobObject jo = gr.reattach(finalJobObject);
          jo.applyEditChanges();
          gr.save(jo);
        });
        return null;
      } catch (Exception e) {
        throw new JobRunnerException(e);
      }
    }

    // Only the hidden-parent-host reason becomes a skip, naming the prepared target VM and the
    // plugin's identifier; every other case fails the pass.
    if (accountSkipReason == VmDiscoverySkipReason.PARENT_HOST_NOT_VISIBLE_IN_TENANT) {
      return Lang.get("physical.services.jobrunner.jo.action.backup.recovery.skipped.host",
          resolveRecoveredVmName(srcInfo), finishedJob.getRecoveredVmIdentifier());
    } else {
      // base failure on invisible recovered VM
      throw new JobRunnerException(Lang.get("physical.services.jobrunner.jo.action.backup.recovery.no.vm1",
          srcInfo.getName()));
    }
  }

  /**
   * Prefers the name built in preparePluginCall and falls back to the source name when no plugin
   * call was prepared in this instance.
   */
  private String resolveRecoveredVmName(SourceObjectInfo srcInfo) {
    return preparedTargetVmName != null ? preparedTargetVmName : srcInfo.getName();
  }

  /**
   * Errors while resetting prepared resources are only logged, so the base post-run always
   * follows.
   */
  @Override
  public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
    try {
      recoveryTapeBackupToVmJobService.resetPreparedResources(request);
    } catch (Throwable t) {
      alerter.error(t);
    }
    return super.postRun(request);
  }

}
