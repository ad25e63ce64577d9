package com.company.product.hypervisors.vmware.util;

/**
 * Outcome of waiting for VMware Tools in a VM (VmwareUtils.waitForTools); STOPPED means the progress
 * listener reported a stop.
 */
public class WaitForToolsResponse {

    public enum RESULT {
        RUNNING,
        NOT_RUNNING,
        NOT_CONFIGURED,
        DISABLED,
        TIMEOUT,
        STOPPED
    }

    private final RESULT result;

    public WaitForToolsResponse(RESULT result) {
        this.result = result;
    }

    public RESULT getResult() {
        return result;
    }

    public boolean isRunning() {
        return result == RESULT.RUNNING;
    }
}
