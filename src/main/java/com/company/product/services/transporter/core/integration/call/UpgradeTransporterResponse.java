/*
 * Holds the outcome of a transporter upgrade, SUCCEEDED or SKIPPED, and optional key bytes, which
 * getKeyAsString hex-encodes through DeployUtils.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.deploy.core.DeployUtils;

public class UpgradeTransporterResponse {

    private RESULT result;
    private byte[] key;

    public enum RESULT {
        SUCCEEDED,
		SKIPPED
    }

    /**
     * Used when the upgrade returns no key, so the key stays null.
     */
    public UpgradeTransporterResponse(RESULT result) {
        this.result = result;
        this.key = null;
    }

    public UpgradeTransporterResponse(RESULT result, byte[] key) {
        this.result = result;
        this.key = key;
    }

    public RESULT getResult() {
        return this.result;
    }

    public byte[] getKey() {
        return this.key;
    }

    public String getKeyAsString() {
        return DeployUtils.encodeHex(getKey());
    }

    @Override
    public String toString() {
        // Only the result is printed, never the key.
        return "UpgradeTransporterResponse{" +
                "result=" + result +
                '}';
    }

}
