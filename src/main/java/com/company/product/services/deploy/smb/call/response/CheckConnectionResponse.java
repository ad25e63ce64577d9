package com.company.product.services.deploy.smb.call.response;

/**
 * Whether the machines could be reached; if not, the first that failed and why.
 */
public class CheckConnectionResponse {

    public enum REASON {
        INVALID_CREDENTIAL,
        CONNECTION_TIMEOUT,
        SMB2REQUIRED,
        SHARES_DISABLED,
        ACCESS_DENIED,
        INVALID_OS_CONFIGURATION
    }

    private final boolean connected;
    private final String host;
    private final REASON reason;

    public CheckConnectionResponse(boolean connected, String host, REASON reason) {
        this.connected = connected;
        this.host = host;
        this.reason = reason;
    }

    public static CheckConnectionResponse connected(String host) {
        return new CheckConnectionResponse(true, host, null);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The machine reached (the first one), or the one that failed.
     */
    public String getHost() {
        return host;
    }

    public REASON getReason() {
        return reason;
    }
}
