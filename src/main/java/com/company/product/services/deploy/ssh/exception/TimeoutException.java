package com.company.product.services.deploy.ssh.exception;

/**
 * The SSH host did not answer in time (connect, key exchange or command). The detail says which step timed out, e.g.
 * that the transporter used as a proxy could not reach the machine.
 */
public class TimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String causedDetailMessage;

    public TimeoutException(String message) {
        this(message, null, null);
    }

    public TimeoutException(String message, Throwable cause) {
        this(message, null, cause);
    }

    public TimeoutException(String message, String causedDetailMessage, Throwable cause) {
        super(message, cause);
        this.causedDetailMessage = causedDetailMessage;
    }

    public String getCausedDetailMessage() {
        return causedDetailMessage;
    }
}
