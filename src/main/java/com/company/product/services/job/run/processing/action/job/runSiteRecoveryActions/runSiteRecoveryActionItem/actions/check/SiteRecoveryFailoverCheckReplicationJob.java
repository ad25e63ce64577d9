/*
 * Checks, in order, that a job is linked to the item, that the job is a replication or real-time
 * replication job, and that its target VID resolves to a VM. The first check to fail decides the
 * message, and no failure here is marked retryable.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.check;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSiteRecoveryVmStep;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A test or planned failover replicates the item once more through the replication job that
 * protects it, so that job must exist, still be a replication job and keep a replica of the item.
 */
@Component("SiteRecoveryFailoverCheckReplicationJob")
@Scope("prototype")
public class SiteRecoveryFailoverCheckReplicationJob extends AbstractSiteRecoveryVmStep implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            // Reading the name first means a missing site recovery object ends in the catch below.
            String name = request.getSiteRecoveryObject().getName();
            JobObject jobObject = getReplicationJobObject(request);
            // A job object without a job counts the same as no job object.
            if (jobObject == null || jobObject.getJob() == null) {
                return RunSiteRecoveryActionItemResponse.failed("No replication job protects " + name + ".");
            }
            Job job = gr.reattach(jobObject.getJob());
            // Only these two job types pass; any other type, null included, fails.
            if (job.getType() != Job.TYPE.REPLICATION && job.getType() != Job.TYPE.REAL_TIME_REPLICATION) {
                return RunSiteRecoveryActionItemResponse.failed("The job " + job.getName() + " that holds " + name + " is not a replication job.");
            }
            // Both a null target VID and one that resolves to no VM read as no replica yet.
            if (jobObject.getTargetVid() == null || getVm(jobObject.getTargetVid()) == null) {
                return RunSiteRecoveryActionItemResponse.failed("The replication job " + job.getName() + " has no replica of " + name + " yet.");
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t);
        }
    }
}
