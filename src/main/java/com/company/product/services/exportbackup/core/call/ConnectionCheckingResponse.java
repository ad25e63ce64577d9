/*
 * Result of a share connection check: whether it connected and a reason text, set through setters
 * that return this so both can be chained in one expression.
 */
package com.company.product.services.exportbackup.core.call;

public class ConnectionCheckingResponse {
    private boolean isConnected;
    private String reason;

    public boolean isConnected() {
        return isConnected;
    }

    public ConnectionCheckingResponse setConnected(boolean connected) {
        isConnected = connected;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public ConnectionCheckingResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    /**
     * Multi-line form for logs; a null reason prints as the text null.
     */
    @Override
    public String toString() {
        return "ConnectionCheckingResponse{" +
                "\nisConnected=" + isConnected +
                ",\n reason='" + reason + '\'' +
                '}';
    }
}
