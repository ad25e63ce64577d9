package com.company.product.services.deploy.smb.call.response;

/**
 * Whether a Windows service is installed and whether it runs.
 */
public class QueryServiceStatusResponse {

    private final boolean installed;
    private final boolean running;

    public QueryServiceStatusResponse(boolean installed, boolean running) {
        this.installed = installed;
        this.running = running;
    }

    public boolean isInstalled() {
        return installed;
    }

    public boolean isRunning() {
        return running;
    }
}
