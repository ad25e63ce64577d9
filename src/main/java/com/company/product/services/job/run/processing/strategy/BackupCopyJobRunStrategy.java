package com.company.product.services.job.run.processing.strategy;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Job-level workflow of a backup copy job, to a backup repository or to tape. Like its job object
 * workflow ({@link BackupCopyJobObjectRunStrategy}) it does not depend on the hypervisor of the
 * backups, so it is registered for every hypervisor type. A copy to tape also orders the job
 * objects by cartridge, refreshes the tape devices and checks whether every copy is a full one
 * before the job objects run, and ejects the cartridge and releases the tape resources after.
 */
@Component("BackupCopyJobRunStrategy")
public class BackupCopyJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        JobRunStrategy self = (JobRunStrategy) beanFactory.getBean(beanName);
        for (CommonConstants.HvType hvType : CommonConstants.HvType.values()) {
            jobRunnerService.register(Job.TYPE.BACKUP_COPY, hvType, self);
        }
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP_COPY;
        boolean toTape = context.getJob().isBackupCopyToTape();

        // Shared by both lists, so the post run of each pairs with its own main run.
        JobAction lockJob = create(type, "LockJob");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        List<SupportsMainRun> main = CollectionUtils.arlm(new SupportsMainRun[]{
                (SupportsMainRun) lockJob,
                (SupportsMainRun) create(type, "CreateExecutionSteps"),
                (SupportsMainRun) declareJobState,
                (SupportsMainRun) runLocalExecutable,
                (SupportsMainRun) manageJobTransporterLoad,
                (SupportsMainRun) refreshStorageInfo,
                (SupportsMainRun) create(type, "RefreshInaccessibleTransporter")
        });
        if (toTape) {
            main.add((SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"));
            main.add((SupportsMainRun) create(type, "RefreshTapeDevice"));
            main.add((SupportsMainRun) create(type, "CheckAllFullBackup"));
        }
        main.add((SupportsMainRun) create(type, "CreatePluginJobServiceInstance"));
        main.add((SupportsMainRun) create(type, "RunExecutionSteps"));

        List<SupportsPostRun> post = CollectionUtils.arlm(new SupportsPostRun[]{
                (SupportsPostRun) applyJobEditChanges
        });
        if (context.getJob().getHvType() == CommonConstants.HvType.VCLOUD) {
            // a vApp copied only in part keeps no points, as after a Cloud Director backup
            post.add(0, (SupportsPostRun) create(type, "CleanupVappBackupCopyObjects"));
        }
        if (toTape) {
            post.add((SupportsPostRun) create(type, "EjectTapeCartridge"));
            post.add((SupportsPostRun) create(type, "UnlockTapeResources"));
        }
        post.add((SupportsPostRun) manageJobTransporterLoad);
        post.add((SupportsPostRun) runLocalExecutable);
        post.add((SupportsPostRun) refreshStorageInfo);
        post.add((SupportsPostRun) declareJobState);
        post.add((SupportsPostRun) create(type, "SendJobReport"));
        post.add((SupportsPostRun) lockJob);
        post.add((SupportsPostRun) create(type, "ApplySaveSlot"));
        return new GetJobActionsResponse(main, post);
    }
}
