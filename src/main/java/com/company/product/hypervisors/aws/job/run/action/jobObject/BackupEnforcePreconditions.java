package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The checks of an EC2 instance backup once its resources are locked: the job object must back
 * up an EC2 instance of a backup job; then, as for every backup, ICT on the instance, the target
 * repository attached and consistent, and the target backup still there.
 */
@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    public static final String BEAN_NAME = "AwsBackupEnforcePreconditionsAfterLock";

    private static final Set<Job.TYPE> AWS_SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(AwsConstants.TYPE.AWS_EC2INSTANCE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            assertSupportedJob(request.getContext().getJob(), AWS_SUPPORTED_JOB_TYPE);
            assertSupportedSourceType(request.getContext().getSourceObject(), SUPPORTED_JO_TYPE);
        } catch (Throwable t) {
            alerter.error(t);
            // A job object of another kind never passes, whatever the retry.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
        return super.run(request);
    }
}
