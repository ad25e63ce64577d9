package com.company.product.services.transporter.core.integration.call;

/**
 * Whether the transporter's pre-shared key was found on its host or written there, and the key (hex).
 */
public class DetectOrInjectKeyResponse {

    public enum RESULT {
        INJECTED,
        ALREADY_EXIST,
        NOT_EXIST
    }

    private final RESULT result;
    private final String key;

    public DetectOrInjectKeyResponse(RESULT result, String key) {
        this.result = result;
        this.key = key;
    }

    public RESULT getResult() {
        return result;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        // the key stays out of logs
        return "DetectOrInjectKeyResponse{result=" + result + '}';
    }
}
