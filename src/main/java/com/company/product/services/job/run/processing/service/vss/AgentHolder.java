package com.company.product.services.job.run.processing.service.vss;

import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

/**
 * Job object run state of a VM whose guest is reached through the product's agent: the connection
 * info of the guest (null when it could not be prepared) and the VM's power state at that time.
 * Its presence tells the data copy that application-aware quiescing goes through the agent.
 */
public class AgentHolder {

    private final HostInfo hostInfo;
    private final VmSummaryProvider.POWER_STATE powerState;

    public AgentHolder(HostInfo hostInfo, VmSummaryProvider.POWER_STATE powerState) {
        this.hostInfo = hostInfo;
        this.powerState = powerState;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public VmSummaryProvider.POWER_STATE getPowerState() {
        return powerState;
    }
}
