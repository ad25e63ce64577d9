package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.call.ErrorInfoRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Base of the requests that move a cartridge inside a library (load, unload, change slot): the
 * action a failure is reported under and how a failed move is retried.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractMoveTapeCartridgeRequest extends AbstractTapeDeviceRequest {

    public static final int DEFAULT_MAX_RETRY = 3;

    public static final long DEFAULT_RETRY_TIME_MS = 30_000L;

    /**
     * The action the failure of the move is reported under; null reports it as a MOVE.
     */
    private ErrorInfoRequest.ACTION errorAction;

    /**
     * A failed move is tried again, up to maxRetry times, retryTime ms apart.
     */
    private boolean retry = false;

    private int maxRetry = DEFAULT_MAX_RETRY;

    private long retryTime = DEFAULT_RETRY_TIME_MS;
}
