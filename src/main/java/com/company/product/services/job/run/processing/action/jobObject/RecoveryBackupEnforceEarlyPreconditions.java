/*
 * Checks that a recovery or flash-boot job object can proceed. It first checks the job and source
 * types, then loads the backup object named by the source vid and refreshes it from its repository
 * when it has one, and finally looks for a usable recovery point. If no recovery point is found,
 * it returns a failure marked as not retryable, with a localized reason naming the backup. Any
 * exception thrown along the way, including from the type checks, instead becomes a failure that
 * may be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks, before anything is locked, that a VM can be recovered (or booted) from its backup: the
 * backup is reloaded from its repository so the checks see its current content, and the recovery
 * point to use must still be there (the selected one, or the latest when none was selected). A
 * missing recovery point fails the job object without a retry.
 */
@Component(RecoveryBackupEnforceEarlyPreconditions.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RecoveryBackupEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {

    /**
     * Spring registers the component under this string, not under the class name, so lookups of
     * this bean must use this value.
     */
    public static final String BEAN_NAME = "RecoveryBackupEnforcePreconditionsBeforeLock";

    /**
     * Job types passed to assertSupportedJob at the start of run; they cover both VM recoveries
     * and flash boot.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE);

    /**
     * The only accepted source type; the backup-object read of the source vid below relies on this
     * check having passed.
     */
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // The catch at the end of this try turns every error, including a failed type assertion or
        // refresh, into a retryable failure.
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            // The backup object is reached through the source object's vid, and its repository is
            // reattached so it can be used in this session.
            BackupObject sourceBo = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            BackupRepository repository = gr.reattach(sourceBo.getRepository());
            // Backups kept on tape have no repository to reload from.
            if (repository != null) {
                backupService.refreshBackupObject(repository, sourceBo);
            }

            // Unlike the errors caught below, this failure is not retryable, and its reason names
            // the backup through the localized message.
            if (!hasRecoveryPoint(sourceObject)) {
                return RunJobObjectActionResponse.failed()
                        .setReason(Lang.get("services.jobrunner.jo.action.lock.no.savepoint", sourceBo.getName()))
                        .setCanRetry(false);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Traces the choice of recovery point. If a savepoint vid is set and found, the result is
     * true. If it is set but no longer exists, a warning names both vids and the latest savepoint
     * is checked instead. If no vid is set, the latest savepoint is checked directly.
     */
    private boolean hasRecoveryPoint(SourceObject sourceObject) throws Exception {
        if (sourceObject.getSavepointVid() != null) {
            Savepoint selected = InventoryUtils.get(gr, sourceObject.getSavepointVid());
            if (selected != null) {
                return true;
            }
            alerter.l7warn("services.job.savepoint.purged.using.latest", sourceObject.getSourceVid(), sourceObject.getSavepointVid());
        }
        // The backup object is read again inside a read closure, so the check sees its stored
        // state, which includes the refresh done in run; a backup object that is no longer found
        // counts as having no recovery point.
        Boolean hasLatest = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                BackupObject bo = InventoryUtils.get(gr, sourceObject.getSourceVid());
                return (T) Boolean.valueOf(bo != null && bo.getLastSavepoint() != null);
            }
        });
        // Boolean.TRUE.equals turns a null from the closure into false.
        return Boolean.TRUE.equals(hasLatest);
    }
}
