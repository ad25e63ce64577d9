/*
 * Carries the outcome of a finished tape read operation, tied to that operation by its UUID, along
 * with a reason text. Its annotation marks it transient and silent, and it extends the event-model
 * AbstractTapeEvent rather than the one in this package.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;

/**
 * событие при окончании операции чтения ленты
 */
@EventObject(uuid = "C060622EDB1F47D7B4C2112E90B00C3F", id = "tape.read.activity.finish", isTransient = true, isSilent = true)
public class TapeReadActivityFinishEvent extends com.company.product.services.event.core.model.AbstractTapeEvent {
    private final AbstractTapeJobEvent.TYPE outcome;
    private final String reason;

    public TapeReadActivityFinishEvent(String operationUuid, AbstractTapeJobEvent.TYPE outcome, @N String reason) {
        super();
        // Stores the operation UUID on the parent, while outcome and reason are held here and
        // never change after construction.
        setOperationUuid(operationUuid);
        this.outcome = outcome;
        this.reason = reason;
    }

    public AbstractTapeJobEvent.TYPE getOutcome() {
        return outcome;
    }

    public String getReason() {
        return reason;
    }
}
