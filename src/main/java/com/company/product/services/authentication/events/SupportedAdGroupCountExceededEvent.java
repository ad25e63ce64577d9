/*
 * Builds the event for a domain with too many groups. The constructor renders the domain name into
 * the localized title and description, and keeps it in a field that getDomainName returns.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An Active Directory domain holds more groups than the program reads; the rest are ignored.
 */
@EventObject(uuid = "87B15A6D41A2493B9AEF160C0D9EFED4", id = "ad.group.count.exceeded", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class SupportedAdGroupCountExceededEvent extends AbstractEvent {

    private String domainName;

    public SupportedAdGroupCountExceededEvent(final String domainName) {
        this.domainName = domainName;
        setL7Title("event.ad.group.count.exceeded.title", domainName);
        setL7Description("event.ad.group.count.exceeded.text", domainName);
    }

    // Returns the name exactly as passed to the constructor, null included.
    public String getDomainName() {
        return domainName;
    }
}
