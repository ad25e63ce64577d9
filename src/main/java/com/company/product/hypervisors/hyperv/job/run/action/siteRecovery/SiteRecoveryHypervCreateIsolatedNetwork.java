package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractJobStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Creates the isolated network a Hyper-V test failover connects its replicas to, and removes it in
 * the post run: the job step HypervCreateIsolatedNetwork run for the site recovery job.
 */
@Component("SiteRecoveryHypervCreateIsolatedNetwork")
@Scope("prototype")
public class SiteRecoveryHypervCreateIsolatedNetwork extends AbstractJobStepRunWithPost {

    @Override
    protected String getJobStepName() {
        return "HypervCreateIsolatedNetwork";
    }
}
