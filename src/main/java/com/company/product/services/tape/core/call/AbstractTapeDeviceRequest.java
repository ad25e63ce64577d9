package com.company.product.services.tape.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Base of the requests of tape device operations: whether the operation is queued (async), the
 * job it runs for, and how it takes its locks.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractTapeDeviceRequest extends AbstractRequest {

    /**
     * How a cartridge is erased: QUICK rewrites the header only, FULL overwrites the whole tape.
     */
    public enum ERASE_TYPE {
        QUICK,
        FULL
    }

    /**
     * Queued as a task; the caller learns the outcome through success/failure.
     */
    private boolean async = false;

    /**
     * The job the operation runs for, null for a user or system operation.
     */
    private Job job;

    /**
     * The caller already holds the locks the operation needs.
     */
    private boolean skipLocking = false;

    /**
     * Locks taken are bound to the calling thread.
     */
    private boolean bindToThread = false;

    /**
     * Polled to end a long wait early; may be null.
     */
    private StopListener stopListener;
}
