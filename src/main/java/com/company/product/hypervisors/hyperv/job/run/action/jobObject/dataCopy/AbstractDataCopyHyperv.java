package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.hypervisors.hyperv.job.run.action.dataCopy.HypervSavepointCorruptionHandlingService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the data copies of Hyper-V job objects: the Hyper-V services they share, the quiescing
 * service handed to the plugin when a guest agent runs in the source machine, and the handling of
 * change tracking errors.
 */
public abstract class AbstractDataCopyHyperv extends AbstractDataCopy {

    @Autowired
    protected HypervSavepointCorruptionHandlingService savepointCorruptionHandlingService;

    /**
     * A prototype, so each data copy has its own; it is initialised with the object's agent
     * before a run that uses it.
     */
    @Autowired
    protected QuiescingService quiescingService;

    /**
     * After a differential (change tracking) error the copy is not retried as it is: the next run
     * of the object starts with the tracking reset, as the failure history tells it.
     */
    protected void prohibitRetryOnDifferentialError(JobObjectRunContext context, RunDataCopyResponse response) {
        response.setRetry(false);
        alerter.l7info("hyperv.services.jobrunner.jo.action.differential.error",
                context.getSrcInfo() == null ? null : context.getSrcInfo().getName());
    }
}
