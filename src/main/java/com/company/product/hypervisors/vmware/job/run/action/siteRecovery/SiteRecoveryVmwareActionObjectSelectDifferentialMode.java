package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Selects how the data copy of a VMware failback item finds changed blocks: the job object step VmwareSelectDifferentialMode run for the site recovery object.
 */
@Component("SiteRecoveryVmwareActionObjectSelectDifferentialMode")
@Scope("prototype")
public class SiteRecoveryVmwareActionObjectSelectDifferentialMode extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "VmwareSelectDifferentialMode";
    }
}
