/*
 * Immutable answer to connecting with a transporter's pre-shared key: isOk is true only for OK,
 * and every other constant names why the connection failed.
 */
package com.company.product.services.transporter.core.operation;

/**
 * Whether a transporter answered when connected to with its pre-shared key, and why not.
 */
public class PingWithKeyResponse {

    public enum RESULT {
        OK,
        CONNECTION_REFUSED,
        HOST_UNREACHABLE,
        CONNECTION_NOT_SECURE,
        CERTIFICATE_NOT_YET_VALID,
        CERTIFICATE_EXPIRED,
        CA_CERTIFICATE_ABSENT,
        CERTIFICATE_CHAIN_FORGED,
        CERTIFICATE_FORGED,
        OTHER
    }

    private final RESULT result;

    public PingWithKeyResponse(RESULT result) {
        this.result = result;
    }

    public RESULT getResult() {
        return result;
    }

    /**
     * Any other constant, OTHER included, counts as a failure, and so does a null result.
     */
    public boolean isOk() {
        return result == RESULT.OK;
    }

    @Override
    public String toString() {
        return "PingWithKeyResponse{result=" + result + '}';
    }
}
