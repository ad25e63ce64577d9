package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Once the storage snapshot is taken, the VM snapshots made to quiesce the VMs for it are no longer needed: they are
 * removed at once (the backup reads the VMs from the storage snapshot), so the VMs do not run on snapshots during the
 * whole backup.
 */
@Component(RemoveVmSnapshot.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RemoveVmSnapshot extends AbstractStorageSnapshotAction {

    public static final String BEAN_NAME = "StorageSnapshotRemoveVmSnapshot";

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        final JobRunContext jobRunContext = request.getContext();
        final Job job = jobRunContext.getJob();
        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            final BackupFromStorageSnapshotInfo info = getBackupFromStorageSnapshotInfo(jobRunContext);
            if (info == null || info.getStorageSnapshotId() == null) {
                // no storage snapshot in this run: the VM snapshots stay for the standard backup
                return RunJobActionResponse.skipped();
            }
            cleanupVmSnapshot(job, info);
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return handleActionFailed(job, jobRunContext, t.getMessage());
        }
    }

    @Override
    public int getRunWeight(final JobRunContext jobRunContext) {
        return 1;
    }
}
