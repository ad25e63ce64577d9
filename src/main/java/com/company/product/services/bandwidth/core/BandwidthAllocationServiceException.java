/*
 * Gives the bandwidth services their own failure type under GenericServiceException. The four
 * constructors only pass the message and cause on to it; BandwidthThrottlingService throws it when
 * a rule to update is not found.
 */
package com.company.product.services.bandwidth.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of the bandwidth allocator (request processing or rule handling).
 */
public class BandwidthAllocationServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public BandwidthAllocationServiceException() {
        super();
    }

    public BandwidthAllocationServiceException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is not lost.
     */
    public BandwidthAllocationServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public BandwidthAllocationServiceException(final Throwable cause) {
        super(cause);
    }
}
