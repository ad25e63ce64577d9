package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Selects how the data copy of a VMware failover item finds changed blocks: the job object step VmwareSelectDifferentialMode run for the site recovery object.
 */
@Component("SiteRecoveryVmwareSelectDifferentialMode")
@Scope("prototype")
public class SiteRecoveryVmwareSelectDifferentialMode extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "VmwareSelectDifferentialMode";
    }
}
