/*
 * Builds the Hyper-V Flash Boot job's actions and reacts to a discard message while the job runs.
 * getJobActions first checks the job's verification options against the license. It then chooses
 * whether the main run should end after the boot or keep waiting for the Flash Boot to stop.
 * postMessage records a DISCARDING state in the run context. Some action instances are shared
 * between the main run and post run lists, and several post-run actions are fetched from the bean
 * factory by name instead of through create.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.job;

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
import com.company.product.services.job.run.processing.strategy.job.JobAction;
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

@Component("HypervFlashBootJobRunStrategy")
public class FlashBootJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Used only by postMessage to log state changes.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    protected LicensingService licensingService;

    @PostConstruct
    @SuppressWarnings("unused")
    private void init() {
        // Registers this bean for the FLASH_BOOT job type on HYPERV, looked up by its own name
        // from the bean factory.
        jobRunnerService.register(Job.TYPE.FLASH_BOOT, CommonConstants.HvType.HYPERV, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {

        // Reads the job's options, which decide both the license check and the discard behaviour.
        JobOptions jobOptions = context.getJob().getJobOptions();

        boolean licenseAllowsSv = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
        // A null verification type is not equal to NONE, so it also counts as verification being
        // requested.
        boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType();

        // Verification requested without the flash VM boot verification license property stops
        // action building with FeatureNotSupportedException.
        if (runVmVerification && !licenseAllowsSv) {
            throw new FeatureNotSupportedException("Vm verification is set but the license prohibits");
        }

        // A missing discard option defaults to true. Example outcomes: verification NONE gives
        // false; verification on with discard null or true gives true; verification on with
        // discard false gives false.
        boolean doDiscard = ObjectUtils.firstNonNull(jobOptions.getVmVerificationDiscard(), true);
        boolean discardAfterBoot = runVmVerification && doDiscard;

        // Create action list
        return createActionList(discardAfterBoot);
    }

    /**
     * Builds the main run and post run actions of the Flash Boot job.
     *
     * @param discardAfterBoot if false, the main run also waits for the Flash Boot to stop
     */
    private GetJobActionsResponse createActionList(boolean discardAfterBoot) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FLASH_BOOT;

        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runExecutionSteps = create(type, "RunExecutionSteps");
        // Created once because it may appear in the main run and always opens the post run.
        JobAction analyzeFlashBootStateAfterRun = create(type, "AnalyzeFlashBootStateAfterRun");

        // Compose action list
        List<SupportsMainRun> mainRunActionList = CollectionUtils.arlm((SupportsMainRun) lockJob,
                                                       (SupportsMainRun) create(type, "AnalyzeFlashBootStateBeforeRun"),
                                                       (SupportsMainRun) create(type, "CreateExecutionSteps"),
                                                       (SupportsMainRun) declareJobState,
                                                       (SupportsMainRun) runLocalExecutable,
                                                       (SupportsMainRun) create(type, "ScanBackupDataBeforeRecovery"),
                                                       (SupportsMainRun) manageJobTransporterLoad,
                                                       (SupportsMainRun) refreshStorageInfo,
                                                       (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                                                       (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),

                                                       (SupportsMainRun) create(type, "HypervCreateIsolatedNetwork"),
                                                       (SupportsMainRun) runExecutionSteps);

        if (!discardAfterBoot) {
            // Only when the boot is not discarded: analyse the state after the run, set progress
            // to PROGRESS_10000, then wait for the Flash Boot to stop. For example, a job with
            // verification NONE always gets these three actions.
            mainRunActionList.addAll(CollectionUtils.arl((SupportsMainRun) analyzeFlashBootStateAfterRun,
                                         SetJobProgress.set(CommonConstants.PROGRESS_10000),
                                         (SupportsMainRun) create(type, "WaitForFlashBootStop")));
        }

        // Post run opens with the after-run analysis, resets progress to 0 and reuses the same
        // runExecutionSteps instance. ApplyJobEditChanges, HypervDestroyIsolatedNetwork and
        // SendJobReport come straight from the bean factory by name instead of through create with
        // the FLASH_BOOT activity.
        List<SupportsPostRun> postRunActionList = CollectionUtils.arlm((SupportsPostRun) analyzeFlashBootStateAfterRun,
                                                       SetJobProgress.set(0),
                                                       (SupportsPostRun) runExecutionSteps,
                                                       (SupportsPostRun) beanFactory.getBean("ApplyJobEditChanges"),
                                                       (SupportsPostRun) manageJobTransporterLoad,
                                                       (SupportsPostRun) beanFactory.getBean("HypervDestroyIsolatedNetwork"),
                                                       (SupportsPostRun) runLocalExecutable,
                                                       (SupportsPostRun) refreshStorageInfo,
                                                       (SupportsPostRun) declareJobState,
                                                       (SupportsPostRun) beanFactory.getBean("SendJobReport"),
                                                       (SupportsPostRun) lockJob,
                                                       (SupportsPostRun) create(type, "ApplySaveSlot"));
        return new GetJobActionsResponse(mainRunActionList, postRunActionList);
    }

    /**
     * Only DISCARD is handled; any other message is ignored.
     */
    @Override
    public void postMessage(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
        if (message == CommonConstants.JOB_MESSAGE.DISCARD) {
            FlashBootJobState state = context.getActionState(FlashBootJobState.class);
            FlashBootJobState.STATE newState = FlashBootJobState.STATE.DISCARDING;
            // Updates the existing state object or adds a new one, so the context holds a
            // FlashBootJobState in DISCARDING either way.
            if (state != null) {
                state.setState(newState);
            } else {
                context.addActionState(new FlashBootJobState(newState));
            }
            alerter.l7info("hyperv.services.jobrunner.job.action.fb.state", newState);
        }
    }
}
