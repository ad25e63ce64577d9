/*
 * Builds the action lists for VMware flash boot jobs and handles the discard message while such a
 * job runs. getJobActions first checks the job's VM verification setting against the license. It
 * then decides whether the booted VM is discarded right after verification. When it is not
 * discarded, the main run also advances progress and waits for the flash boot to stop. A DISCARD
 * message sets the FlashBootJobState held in the run context to DISCARDING, creating that state if
 * the context has none yet.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.SetJobProgress;
import com.company.product.services.job.run.processing.action.job.flashBoot.FlashBootJobState;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("VmwareFlashBootJobRunStrategy")
public class FlashBootJobRunStrategy extends AbstractJobRunStrategy {

   @Autowired
   @Qualifier("AlerterJobs")
   private Alerter alerter;

   @Autowired
   protected LicensingService licensingService;

   @PostConstruct
   private void init() {
      // Registers the container-managed bean for the flash boot job type and the VMware hypervisor
      // type.
      jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
   }


   @Override
   public GetJobActionsResponse getJobActions(JobRunContext context) {
      JobOptions jobOptions = context.getJob().getJobOptions();
      boolean licenseAllowsVv = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
      boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType();
      // Verification requested without license permission throws before any action is built.
      // Without verification the license result is not used.
      if (runVmVerification && !licenseAllowsVv) {
         throw new FeatureNotSupportedException("VM verification is set but the license prohibits");
      }
      // A null discard option counts as true. With verification type NONE the result is false
      // whatever the option says. With verification set, null or true gives true, and false gives
      // false.
      boolean doDiscard = ObjectUtils.firstNonNull(jobOptions.getVmVerificationDiscard(), true);
      boolean discardAfterBoot = runVmVerification && doDiscard;
      return createActionList(discardAfterBoot);
   }

   private GetJobActionsResponse createActionList(boolean discardAfterBoot) {
      final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FLASH_BOOT;
      var lockJob = create(type, "LockJob");
      // action for avoiding overload of transporters
      var manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
      // action to update persistent storage information
      var refreshStorageInfo = create(type, "RefreshStorageInfo");
      var runLocalExecutable = create(type, "RunLocalExecutable");
      var declareJobState = create(type, "DeclareJobState");
      var runExecutionSteps = create(type, "RunExecutionSteps");
      var analyzeFlashBootStateAfterRun = create(type, "AnalyzeFlashBootStateAfterRun");


      // The main list must be mutable because addAll appends to it below.
      List<SupportsMainRun> mainRunActionList = CollectionUtils.arlm(
            (SupportsMainRun) lockJob,
            (SupportsMainRun) create(type, "AnalyzeFlashBootStateBeforeRun"),
            (SupportsMainRun) create(type, "CreateExecutionSteps"),
            (SupportsMainRun) declareJobState,
            (SupportsMainRun) runLocalExecutable,
            (SupportsMainRun) create(type, "ScanBackupDataBeforeRecovery"),
            (SupportsMainRun) manageJobTransporterLoad,
            (SupportsMainRun) refreshStorageInfo,
            (SupportsMainRun) create(type, "RefreshVmFolderInfo"),
            (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
            (SupportsMainRun) create(type, "VmwareDetectTransporterAvailability"),
            (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
            (SupportsMainRun) create(type, "VmwareCreateIsolatedNetwork"),
            (SupportsMainRun) runExecutionSteps
            );
      // When the VM is kept, the state analysis runs in the main phase, progress is set to 100 *
      // 100, and the run waits for the flash boot to stop. When discarding, the main run ends at
      // RunExecutionSteps.
      if (!discardAfterBoot) {
         List<SupportsMainRun> runAlsoWaitList = CollectionUtils.arl(
               (SupportsMainRun) analyzeFlashBootStateAfterRun,
               SetJobProgress.set(100 * 100),
               (SupportsMainRun) create(type, "WaitForFlashBootStop")
               );
         mainRunActionList.addAll(runAlsoWaitList);
      }

      // The post list starts with the after-run analysis and a progress reset to 0, so that
      // analysis always runs after the main phase. The isolated network created in the main list
      // is destroyed here. Some actions are taken directly from the bean factory instead of
      // through create(type, ...).
      List<SupportsPostRun> postRunActionList = CollectionUtils.arlm(
            (SupportsPostRun) analyzeFlashBootStateAfterRun,
            SetJobProgress.set(0),
            (SupportsPostRun) runExecutionSteps,
            (SupportsPostRun) beanFactory.getBean("ApplyJobEditChanges"),
            (SupportsPostRun) manageJobTransporterLoad,
            (SupportsPostRun) beanFactory.getBean("VmwareDestroyIsolatedNetwork"),
            (SupportsPostRun) runLocalExecutable,
            (SupportsPostRun) refreshStorageInfo,
            (SupportsPostRun) declareJobState,
            (SupportsPostRun) beanFactory.getBean("SendJobReport"),
            (SupportsPostRun) lockJob,
            (SupportsPostRun) create(type, "ApplySaveSlot")
            );
      return new GetJobActionsResponse(mainRunActionList, postRunActionList);
   }

   /**
    * Only DISCARD is handled, and other messages are ignored. A missing state is added to the
    * context so that later lookups find DISCARDING.
    */
   @Override
   public void postMessage(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
      if (message == CommonConstants.JOB_MESSAGE.DISCARD) {
         FlashBootJobState state = context.getActionState(FlashBootJobState.class);
         FlashBootJobState.STATE newState = FlashBootJobState.STATE.DISCARDING;
         if (state != null) {
            state.setState(newState);
         } else {
            context.addActionState(new FlashBootJobState(newState));
         }
         alerter.l7info("vmware.services.jobrunner.job.action.fb.state", new Object[] { newState }); 
      }

   }
}
