/*
 * Immutable result of clearCertificate: SUCCESS when the remote rm -f reports success, FAILURE
 * otherwise.
 */
package com.company.product.services.deploy.core.call;

/**
 * Whether the certificate file was removed.
 */
public class ClearCertificateResponse {

    public enum RESULT {
        SUCCESS,
        FAILURE
    }

    private final RESULT result;

    public ClearCertificateResponse(RESULT result) {
        this.result = result;
    }

    public RESULT getResult() {
        return result;
    }
}
