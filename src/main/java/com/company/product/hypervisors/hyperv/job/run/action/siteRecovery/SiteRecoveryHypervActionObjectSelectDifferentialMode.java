package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Selects how the data copy of a Hyper-V failback item finds changed blocks: the job object step HypervSelectDifferentialMode run for the site recovery object.
 */
@Component("SiteRecoveryHypervActionObjectSelectDifferentialMode")
@Scope("prototype")
public class SiteRecoveryHypervActionObjectSelectDifferentialMode extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "HypervSelectDifferentialMode";
    }
}
