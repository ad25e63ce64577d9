/*
 * Defines the job-level action sequence for an Office 365 backup run. At startup the bean
 * registers itself with the job runner for the backup job type and the Office 365 hypervisor type.
 * Each call to getJobActions first attaches an event restriction to the run context, then returns
 * two ordered lists of named actions, with several action instances created once and placed in
 * both lists.
 */
package com.company.product.hypervisors.office365.job.run.strategy.job;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.CollectionUtils;
import java.util.List;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("Office365BackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @PostConstruct
    private void init() {
        // The bean is fetched from the factory by its own name instead of passing this, so the
        // registered object is the container-managed instance.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.OFFICE365, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // The restriction is added to the context on every call, before the action lists are built
        // and returned.
        setupEventLimits(context);

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");

        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Limits this action to the diff-tracking and savepoint-retention change types passed
        // here.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING, JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // Both lists hold the same lockJob, declareJobState, runLocalExecutable,
        // manageJobTransporterLoad and refreshStorageInfo instances; the second list mostly
        // reverses their order, ending with lockJob rather than starting with it. The raw List
        // casts let the JobAction lists fit the response constructor.
        return new GetJobActionsResponse(
          (List) CollectionUtils.arl(
            lockJob,
            create(type, "CreateExecutionSteps"),
            declareJobState,
            runLocalExecutable,
            manageJobTransporterLoad,
            refreshStorageInfo,

            create(type, "Office365RefreshJobVirtualInfrastructure"),
            create(type, "CreatePluginJobServiceInstance"),
            create(type, "RunExecutionSteps")
          ),
          (List) CollectionUtils.arl(
            applyJobEditChanges,
            manageJobTransporterLoad,
            runLocalExecutable,
            refreshStorageInfo,
            declareJobState,
            create(type, "SendJobReport"),
            create(type, "RunIctAfterJobRun"),
            lockJob,

            create(type, "ApplySaveSlot"),
            create(type, "ApplyMergeJobSlot")
          )
        );
    }

    /**
     * A fresh restriction is built per call: error291 gets a limit of one, and its suppressed flag
     * is read from system.o365.suppress.throttling.event, defaulting to false so it is not
     * suppressed when the setting is absent.
     */
    private void setupEventLimits(JobRunContext context) {
        JobEventRestriction jer = new JobEventRestriction();
        // limit the throttling event, optionally suppressing it by setting
        jer.registerLimit(NotificationService.ID.error291, 1).
          setSuppressed(settingsService.getBooleanValue("system.o365.suppress.throttling.event", false));
        context.addActionState(jer);
    }

}
