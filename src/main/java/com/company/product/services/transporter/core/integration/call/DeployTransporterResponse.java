/*
 * Holds the outcome of a transporter deployment: whether it was freshly deployed or already
 * present, plus the raw key and fingerprint bytes. getKeyAsString hex-encodes the key through
 * DeployUtils.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.deploy.core.DeployUtils;

public class DeployTransporterResponse {

    private DeployTransporterResponse.RESULT result;
    private byte[] key;
    private byte[] fingerprint;

    public enum RESULT {
        DEPLOYED,
        ALREADY_EXIST
    }

    public DeployTransporterResponse(DeployTransporterResponse.RESULT result, byte[] key, byte[] fingerprint) {
        this.result = result;
        this.key = key;
        this.fingerprint = fingerprint;
    }

    public DeployTransporterResponse.RESULT getResult() {
        return this.result;
    }

    public byte[] getKey() {
        return this.key;
    }

    public String getKeyAsString() {
        return DeployUtils.encodeHex(getKey());
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }

    @Override
    public String toString() {
        // Prints only the result; the key and fingerprint bytes are left out of the text.
        return "DeployTransporterResponse{" +
                "result=" + result +
                '}';
    }

}
