/*
 * Precondition action for backup and file-level jobs. It checks the job type, runs the ICT check
 * on the reattached source object and maps a FAIL or SKIP verdict to a matching response. It then
 * confirms that the target repository is attached, and it checks the existing target backup when
 * one is set and no storage snapshot is in use.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public abstract class AbstractEnforcePreconditionsForBackupJob extends AbstractEnforcePreconditionsForBackups {

    /**
     * Passed to assertSupportedJob so that only these two job types are accepted.
     */
    protected static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.FILE_LEVEL);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // The source object is reattached before its vids are read, and the source item must
            // exist or the lookup throws into the catch below.
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);

            // Both FAIL and SKIP take their retry flag from response.shouldRetry(). Any other run
            // value carries on to the repository checks.
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                return RunJobObjectActionResponse.failed()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
            } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
            }

            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);

            // isTarget is true here, and a detached target is a non-retryable failure, unlike the
            // general catch below.
            if (!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), targetStorageVid, true)) {
                return RunJobObjectActionResponse.failed()
                        .setReason(Lang.toKey("services.jobrunner.jo.action.reason.target.br.detached.or.inconsistent"))
                        .setCanRetry(false);
            }

            // The target backup is checked only when no storage snapshot is in use and the source
            // object names a target.
            if (!isUsedStorageSnapshot(jobObjectRunContext) && sourceObject.getTargetVid() != null) {
                checkTargetBackup(job, sourceObject);
            }
        } catch (Throwable t) {
            // Every Throwable, including errors and ICT failures, is logged and returned as a
            // retryable failure instead of propagating.
            alerter.error(t);

            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }

        return RunJobObjectActionResponse.succeeded();
    }
}
