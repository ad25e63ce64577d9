package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.services.job.management.core.model.JobOptions;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prepares the guest of a VMware source VM for its backup. VMware Tools quiesce the guest during
 * the snapshot and run the file indexing scripts in it, so the agent is installed (as for the
 * other hypervisors) only for agent-mode quiescing and log truncation.
 */
@Component(PrepareSourceVm.BEAN_NAME)
@Scope("prototype")
public class PrepareSourceVm extends com.company.product.services.job.run.processing.action.jobObject.PrepareSourceVm {

    public static final String BEAN_NAME = "VmwarePrepareSourceVm";

    @Override
    protected boolean isFileIndexingThroughAgent(JobOptions options) {
        return false;
    }
}
