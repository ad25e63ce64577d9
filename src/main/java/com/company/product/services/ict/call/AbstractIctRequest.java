package com.company.product.services.ict.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.ict.IctService;

/**
 * Common part of the ICT run requests: why ICT runs, whether the caller waits for it, and a stop
 * listener the run polls between items.
 */
public abstract class AbstractIctRequest {

    private final IctService.REASON reason;

    private final boolean async;

    private StopListener stopListener;

    protected AbstractIctRequest(IctService.REASON reason, boolean async) {
        this.reason = reason;
        this.async = async;
    }

    public IctService.REASON getReason() {
        return reason;
    }

    public boolean isAsync() {
        return async;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public AbstractIctRequest setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    /**
     * True once the stop listener asks to stop; never without a listener.
     */
    public boolean isStopped() {
        return stopListener != null && stopListener.isStopped();
    }
}
