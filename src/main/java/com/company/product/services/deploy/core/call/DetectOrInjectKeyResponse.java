package com.company.product.services.deploy.core.call;

/**
 * Whether the transporter's key was found on the host or written there, and the key (hex; null when not found).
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
}
