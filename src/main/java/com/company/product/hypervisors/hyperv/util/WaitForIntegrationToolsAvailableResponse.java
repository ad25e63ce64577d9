package com.company.product.hypervisors.hyperv.util;

/**
 * Outcome of waiting for a booted Hyper-V guest to answer through its integration services.
 */
public class WaitForIntegrationToolsAvailableResponse {

    public enum RESULT {
        /** The heartbeat answered: the guest OS runs with working integration services. */
        AVAILABLE,
        /** The guest OS came up but the integration services never answered. */
        OS_BOOTED,
        /** The guest OS did not come up in time. */
        OS_BOOT_TIMEOUT,
        /** The wait was stopped. */
        STOPPED
    }

    private final RESULT result;
    private final long waitedMillis;

    public WaitForIntegrationToolsAvailableResponse(RESULT result, long waitedMillis) {
        this.result = result;
        this.waitedMillis = waitedMillis;
    }

    public RESULT getResult() {
        return result;
    }

    public long getWaitedMillis() {
        return waitedMillis;
    }

    @Override
    public String toString() {
        return "WaitForIntegrationToolsAvailableResponse{result=" + result + ", waitedMillis=" + waitedMillis + '}';
    }
}
