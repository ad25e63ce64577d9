package com.company.product.services.notification.message.email.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A mail was handed to the mail server (or the Gmail / Microsoft 365 API). Transient: it only
 * clears the "mail cannot be sent" alarm and is not kept.
 */
@EventObject(uuid = "8E4C4F480B144ED9AABE96D4C8506528", id = "services.email.sent", isTransient = true, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO})
public class EmailSentEvent extends AbstractEvent {

    private final String recipients;
    private final String subject;

    public EmailSentEvent(String recipients, String subject) {
        super();
        this.recipients = recipients;
        this.subject = subject;
        setL7Title("services.email.event.sent.title");
        setL7Description("services.email.event.sent.text", recipients, subject);
    }

    public String getRecipients() {
        return recipients;
    }

    public String getSubject() {
        return subject;
    }
}
