package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractJobStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Creates the isolated network a VMware test failover connects its replicas to, and removes it in
 * the post run: the job step VmwareCreateIsolatedNetwork run for the site recovery job.
 */
@Component("SiteRecoveryVmwareCreateIsolatedNetwork")
@Scope("prototype")
public class SiteRecoveryVmwareCreateIsolatedNetwork extends AbstractJobStepRunWithPost {

    @Override
    protected String getJobStepName() {
        return "VmwareCreateIsolatedNetwork";
    }
}
