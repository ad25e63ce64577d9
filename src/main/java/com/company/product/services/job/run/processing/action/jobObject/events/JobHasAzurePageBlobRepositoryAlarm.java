/*
 * Builds the job-bound "job.azure.page.blob.repository" event for a named repository, recording
 * the job id. Unlike every other event in this package, its annotation lists warning as the only
 * supported severity.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event "job.azure.page.blob.repository" raised by the job run engine.
 */
@EventObject(uuid = "0BEF2A81A356C727D84F5448288D5E97", id = "job.azure.page.blob.repository", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING})
public class JobHasAzurePageBlobRepositoryAlarm extends AbstractJobEvent {

    // The repository is given by name only, so no vid is linked; job must be non-null because its
    // id is read.
    public JobHasAzurePageBlobRepositoryAlarm(final Job job, final String repositoryName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.job.azure.page.blob.repository.title", repositoryName);
        setL7Description("notification.job.azure.page.blob.repository.text", repositoryName);
    }
}
