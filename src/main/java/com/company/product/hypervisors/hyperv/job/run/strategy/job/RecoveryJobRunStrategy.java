/*
 * Supplies the ordered main run and post run actions for recovering VMs on Hyper-V. When the bean
 * is initialised it registers itself for the RECOVERY_VMS job type on HYPERV. Lock, transporter
 * load, job state and local executable actions are each created once and placed in both lists. An
 * isolated network is created before the execution steps run and destroyed in the post run.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.RefreshJobVirtualInfrastructure;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("HypervRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    @SuppressWarnings("unused")
    private void init() {
        // Registration uses the bean looked up by its own name from the bean factory.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.HYPERV, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;

        // These four instances appear in both the main run and post run lists.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction refreshJobVirtualInfrastructure = create(type, "RefreshJobVirtualInfrastructure");
        ((RefreshJobVirtualInfrastructure) refreshJobVirtualInfrastructure).setSkipVmRefresh(true);

        // Backup data is scanned before transporter load and the infrastructure refresh, and the
        // isolated network is created just before RunExecutionSteps. In the post run the network
        // teardown bean is fetched by name from the bean factory after transporter load, and
        // lockJob and ApplySaveSlot close the list.
        return new GetJobActionsResponse(
                CollectionUtils.arl((SupportsMainRun) lockJob,
                    (SupportsMainRun) create(type, "CreateExecutionSteps"),
                    (SupportsMainRun) declareJobState,
                    (SupportsMainRun) runLocalExecutable,
                    (SupportsMainRun) create(type, "ScanBackupDataBeforeRecovery"),
                    (SupportsMainRun) manageJobTransporterLoad,
                    (SupportsMainRun) refreshJobVirtualInfrastructure,
                    (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                    (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                    (SupportsMainRun) create(type, "HypervCreateIsolatedNetwork"),
                    (SupportsMainRun) create(type, "RunExecutionSteps")),

                CollectionUtils.arl((SupportsPostRun) create(type, "ApplyJobEditChanges"),
                    (SupportsPostRun) manageJobTransporterLoad,
                    (SupportsPostRun) beanFactory.getBean("HypervDestroyIsolatedNetwork"),
                    (SupportsPostRun) runLocalExecutable,
                    (SupportsPostRun) declareJobState,
                    (SupportsPostRun) create(type, "SendJobReport"),
                    (SupportsPostRun) lockJob,
                    (SupportsPostRun) create(type, "ApplySaveSlot")));
    }
}
