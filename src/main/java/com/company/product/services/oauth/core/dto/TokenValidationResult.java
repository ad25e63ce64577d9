/*
 * Immutable status, message and optional details describing a token check or token call. The
 * convenience predicates cover VALID, INVALID_TOKEN and CONNECTION_ERROR, so INVALID_CLIENT and
 * UNKNOWN_ERROR must be tested through getStatus.
 */
package com.company.product.services.oauth.core.dto;

import lombok.Getter;

/**
 * Result of token validation with error handling.
 */
@Getter
public class TokenValidationResult {

    private final ValidationStatus status;
    private final String message;
    private final String errorDetails;

    public TokenValidationResult(ValidationStatus status, String message) {
        // errorDetails stays null with this constructor.
        this(status, message, null);
    }

    public TokenValidationResult(ValidationStatus status, String message, String errorDetails) {
        this.status = status;
        this.message = message;
        this.errorDetails = errorDetails;
    }

    public boolean isValid() {
        // A null status makes every predicate false.
        return status == ValidationStatus.VALID;
    }

    public boolean isInvalidToken() {
        return status == ValidationStatus.INVALID_TOKEN;
    }

    public boolean isConnectionError() {
        return status == ValidationStatus.CONNECTION_ERROR;
    }

    @Override
    public String toString() {
        // Unlike the token types, this prints the message and details in full.
        return "TokenValidationResult{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", errorDetails='" + errorDetails + '\'' +
                '}';
    }

    public enum ValidationStatus {
        VALID,
        INVALID_CLIENT,
        INVALID_TOKEN,
        CONNECTION_ERROR,
        UNKNOWN_ERROR
    }
}
