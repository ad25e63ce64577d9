/*
 * Signals a discovery failure tagged with one ExceptionType, so handlers can tell failures apart
 * by kind rather than by message text. The type is fixed at construction, while the related
 * discovery item can be attached afterwards through a chained setter that returns the exception
 * itself, letting it be set in the same expression that throws it.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Used for signalling that discovery exception occurred. Contains additional members for injecting additional context about exception.
 */
@Getter
public class HpeNimbleDiscoveryException extends Exception {
    private final ExceptionType exceptionType;
    @Setter
    @Accessors(chain = true)
    private HpeNimbleDiscoveryItem discoveryItem;

    public HpeNimbleDiscoveryException(final ExceptionType exceptionType) {
        // With no message given, the constant's name becomes the message, for example
        // DISCOVERY_NOT_FOUND.
        super(exceptionType.name());
        this.exceptionType = exceptionType;
    }

    public HpeNimbleDiscoveryException(final ExceptionType exceptionType, String message) {
        super(message);
        this.exceptionType = exceptionType;
    }

    public HpeNimbleDiscoveryException(ExceptionType exceptionTypeParam, Throwable e, String message) {
        super(message, e);
        this.exceptionType = exceptionTypeParam;
    }

    public enum ExceptionType {
        VERSION_NOT_SUPPORTED,
        DUPLICATE_DISCOVERY_ITEM,
        DISCOVERY_NOT_FOUND,
        CANNOT_DELETE_DISCOVERY_ITEM,
        CANNOT_UPDATE_DISCOVERY_ITEM,
        CANNOT_GET_DATA_STORAGE,
        LOCKING_SERVICE_EXCEPTION,
        CANNOT_UPDATE_PROCESS_STATUS
    }
}
