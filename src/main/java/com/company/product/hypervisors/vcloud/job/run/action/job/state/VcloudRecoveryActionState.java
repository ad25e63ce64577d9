package com.company.product.hypervisors.vcloud.job.run.action.job.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State a Cloud Director recovery run shares between its actions: the vApp each recovered source
 * vApp was restored into, so the VMs of one vApp land in the same target vApp, and the vCenter VM each source
 * object's data copy recovered until it is imported into its vApp.
 */
public class VcloudRecoveryActionState {

    private final Map<String, String> targetVappVids = new ConcurrentHashMap<>();

    private final Map<String, String> recoveredVmMorIds = new ConcurrentHashMap<>();

    /** The target vApp recorded for the source vApp, or null before its first VM is recovered. */
    public String getTargetVappVid(String sourceVappVid) {
        return targetVappVids.get(sourceVappVid);
    }

    public void setTargetVappVid(String sourceVappVid, String targetVappVid) {
        targetVappVids.put(sourceVappVid, targetVappVid);
    }

    /**
     * The MOR id, on the target vApp's backing vCenter, of the VM the data copy of the source object recovered; null
     * before the copy made it.
     */
    public String getRecoveredVmMorId(String sourceObjectVid) {
        return recoveredVmMorIds.get(sourceObjectVid);
    }

    public void setRecoveredVmMorId(String sourceObjectVid, String vmMorId) {
        recoveredVmMorIds.put(sourceObjectVid, vmMorId);
    }

    /** Forgets the recovered VM of the source object once it is a VM of its vApp. */
    public void removeRecoveredVmMorId(String sourceObjectVid) {
        recoveredVmMorIds.remove(sourceObjectVid);
    }
}
