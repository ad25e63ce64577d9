package com.company.product.services.deploy.core.call;

/**
 * Whether the product is installed on the host, and the version found (null when not installed or unknown).
 */
public class SimpleDetectProductResponse {

    private final boolean installed;
    private final String version;

    public SimpleDetectProductResponse(boolean installed, String version) {
        this.installed = installed;
        this.version = version;
    }

    public boolean isInstalled() {
        return installed;
    }

    public String getVersion() {
        return version;
    }
}
