/*
 * Holds the single outcome of ProxmoxUtils.waitForTools, from agent running to timeout or listener
 * stop, set once when constructed.
 */
package com.company.product.hypervisors.proxmox.util;

public class WaitForToolsResponse {

    public enum RESULT {
        RUNNING,
        NOT_RUNNING,
        NOT_CONFIGURED,
        DISABLED,
        TIMEOUT,
        STOPPED
    }

    private RESULT result;

    public WaitForToolsResponse(RESULT result) {
        this.result = result;
    }

    public RESULT getResult() {
        return result;
    }
}
