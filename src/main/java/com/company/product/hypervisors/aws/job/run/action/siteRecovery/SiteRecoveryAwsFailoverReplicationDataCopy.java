package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Replicates the AWS instance of a test or planned failover item into its replica once more: the job object step
 * AwsReplicationDataCopy run for the replication job object of the item, as a run of its replication job (the step
 * takes replication jobs only), on the site recovery run's execution and plugin.
 */
@Component("SiteRecoveryAwsFailoverReplicationDataCopy")
@Scope("prototype")
public class SiteRecoveryAwsFailoverReplicationDataCopy extends AbstractJobObjectStepRunWithPost {

    /**
     * The job object run context of the replication job run, made on the first call.
     */
    private JobObjectRunContext context;

    @Override
    protected String getJobObjectStepName() {
        return "AwsReplicationDataCopy";
    }

    @Override
    protected SourceObject getStepObject(RunSiteRecoveryActionItemRequest request) {
        return request.getActionItemContext().getReplicationJobObject();
    }

    @Override
    protected JobObjectRunContext getContext(RunSiteRecoveryActionItemRequest request) {
        if (context == null) {
            JobRunContext parent = request.getJobRunContext();
            JobObject jobObject = request.getActionItemContext().getReplicationJobObject();
            JobRunContext replicationRun = new JobRunContext(jobObject.getJob(), gr.get(JobExecution.class, parent.getJobExecutionId()),
                    parent.getJobStarted(), null, false, null, parent.getAccountInfo(), parent.getInitiatedByInfo(), alerter);
            replicationRun.addActionState(parent.getActionState(HypervisorPluginHolder.class));
            context = new JobObjectRunContext(replicationRun, jobObject, request.getActionItemContext().getSrcInfo(), false,
                    request.getActionItemContext().getMaxRetryCount(), null, false);
        }
        return context;
    }
}
