package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prepares the Hyper-V source VM of the item for the last replication before a switch-over: the job object step PrepareSourceVm run for the site recovery object.
 */
@Component("SiteRecoveryHypervPrepareSourceVm")
@Scope("prototype")
public class SiteRecoveryHypervPrepareSourceVm extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "PrepareSourceVm";
    }
}
