package com.company.product.services.notification.message.email.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A mail could not be delivered with a valid configuration. The reason is the text of the
 * failure's root cause.
 */
@EventObject(uuid = "C350902B2EB24315AD39E7D2B9E63C7D", id = "services.email.cannot.be.sent", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EmailCannotBeSentEvent extends AbstractEvent {

    private final String reason;

    public EmailCannotBeSentEvent(Throwable cause) {
        super();
        this.reason = getReason(cause);
        setL7Title("services.email.event.cannot.send.title");
        setL7Description("services.email.event.cannot.send.text", reason);
    }

    public String getReason() {
        return reason;
    }
}
