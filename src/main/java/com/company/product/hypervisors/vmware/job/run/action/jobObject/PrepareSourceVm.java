package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prepares the guest of a VMware source VM for its backup. Without the agent mode, VMware Tools
 * quiesce the guest during the snapshot and nothing is prepared for that; the agent is installed
 * (as for the other hypervisors) only for agent-mode quiescing and log truncation.
 */
@Component(PrepareSourceVm.BEAN_NAME)
@Scope("prototype")
public class PrepareSourceVm extends com.company.product.services.job.run.processing.action.jobObject.PrepareSourceVm {

    public static final String BEAN_NAME = "VmwarePrepareSourceVm";
}
