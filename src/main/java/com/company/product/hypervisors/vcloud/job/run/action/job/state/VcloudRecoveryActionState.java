package com.company.product.hypervisors.vcloud.job.run.action.job.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State a Cloud Director recovery run shares between its actions: the vApp each recovered source
 * vApp was restored into, so the VMs of one vApp land in the same target vApp.
 */
public class VcloudRecoveryActionState {

    private final Map<String, String> targetVappVids = new ConcurrentHashMap<>();

    /** The target vApp recorded for the source vApp, or null before its first VM is recovered. */
    public String getTargetVappVid(String sourceVappVid) {
        return targetVappVids.get(sourceVappVid);
    }

    public void setTargetVappVid(String sourceVappVid, String targetVappVid) {
        targetVappVids.put(sourceVappVid, targetVappVid);
    }
}
