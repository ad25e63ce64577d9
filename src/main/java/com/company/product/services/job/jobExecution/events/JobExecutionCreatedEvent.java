/*
 * Builds the localized event raised when a job execution is created, linking it to the job and
 * execution IDs. The description comes from keys chosen by whether the run was scheduled, the run
 * count, the run type and the backup settings.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import java.util.Objects;

@EventObject(id = "je.created", uuid = "2C905082336017630133601763400000")
public class JobExecutionCreatedEvent extends AbstractJobEvent {

    public JobExecutionCreatedEvent(boolean scheduled, int runsCount, Job job
            , JobExecution.RUN_TYPE runType, JobExecution.BACKUP_TYPE backupType, JobExecution.FULL_BACKUP_MODE fullBackupMode, Long jobExecutionId,
            JobTypeDescriptor jobTypeDescriptor) {
        super();

        // The job must be non-null, since its ID is read before anything else.
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));

        setL7Title("event.je.created.title");
        // Jobs whose HvType is OFFICE365 use text6 instead of text3 for the
        // not-processed-on-last-run clause.
        boolean office365Job = Objects.equals(job.getHvType(), CommonConstants.HvType.OFFICE365);
        // Each optional clause becomes an empty string when it does not apply, so the argument
        // count never changes. For example, runsCount 0 picks text1 and runsCount 3 picks text2
        // with 3. The full-mode clause appears only when backupType is FULL and fullBackupMode is
        // non-null.
        setL7Description(scheduled ? "event.je.created.on.schedule.text" : "event.je.created.text"
                , job.getName()
                , i18nKey(runsCount == 0 ? "event.je.created.text1" : "event.je.created.text2", runsCount)
                , runType == JobExecution.RUN_TYPE.NOT_PROCESSED_ON_LAST_RUN
                        ? i18nKey(office365Job ? "event.je.created.text6" : "event.je.created.text3") : ""
                , backupType != null
                        ? i18nKey("event.je.created.text4", backupType) : ""
                , backupType == JobExecution.BACKUP_TYPE.FULL && fullBackupMode != null
                        ? i18nKey("event.je.created.text5", fullBackupMode) : ""
                , jobTypeDescriptor.getJobTypeName(false)
        );
    }

}
