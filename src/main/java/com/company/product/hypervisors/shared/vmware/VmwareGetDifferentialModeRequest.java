/*
 * A differential-mode request that adds a VMware-specific free ESX flag to the retry state
 * inherited from the shared base request.
 */
package com.company.product.hypervisors.shared.vmware;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

import java.util.Arrays;
import java.util.List;

public class VmwareGetDifferentialModeRequest extends AbstractGetDifferentialModeRequest {

    /**
     * Defaults to false until the setter is called.
     */
    private boolean freeEsx;

    public boolean getFreeEsx() {
        return freeEsx;
    }

    /**
     * Returns this so calls can be chained; the boxed argument is stored in a primitive field.
     */
    public VmwareGetDifferentialModeRequest setFreeEsx(Boolean freeEsx) {
        this.freeEsx = freeEsx;
        return this;
    }

    @Override
    public String toString() {
        // The label omits the Vmware prefix, and the error history is printed inside an extra
        // outer list.
        return "GetDifferentialModeRequest{" +
                " pluginCallErrorHistory=" + Arrays.asList(new List[]{getPluginCallErrorHistory()}).toString() +
                ", lastRetry=" + getLastRetry() +
                ", nextLastRetry=" + isNextLastRetry() +
                ", freeEsx=" + getFreeEsx() +
                ", retryCount=" + getRetryCount() +
                '}';
    }
}
