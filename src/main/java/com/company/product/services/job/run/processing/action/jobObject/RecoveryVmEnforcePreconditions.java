/*
 * Runs ICT on a VM source object as a precondition step for replica failover jobs, and turns the
 * ICT result into a job-object action response. run checks the job type and source type class,
 * resolves the source item from inventory, then calls runIctOnJobObject. FAIL becomes a failed
 * response and SKIP a skipped one; both carry the ICT's retry hint and the same reason key. Any
 * other result counts as success, and any throwable is reported through the alerter and returned
 * as a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@SuppressWarnings("squid:S1192") //messages
@Component(RecoveryVmEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class RecoveryVmEnforcePreconditions
        extends AbstractEnforcePreconditionsForBackups {

    public static final String BEAN_NAME = "RecoveryVmEnforcePreconditionsAfterLock";

    /**
     * Handed to assertSupportedJob; only the two failover variants are listed.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICA_FAILOVER,
            Job.TYPE.REAL_TIME_REPLICA_FAILOVER
    );

    @Override
    @SuppressWarnings("squid:S1192") //messages
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceTypeClass(sourceObject, InventoryTypeProvider.TYPE_CLASS.VM);
            // The cast to Identifiable can throw ClassCastException, which the catch below turns
            // into a retryable failure like any other throwable.
            Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);
            // Enum identity comparison; results other than FAIL and SKIP fall through to the
            // success return.
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                return RunJobObjectActionResponse.failed()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
            } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Catching Throwable also catches Errors, so every failure path of this method is
            // marked retryable whatever its cause.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

}
