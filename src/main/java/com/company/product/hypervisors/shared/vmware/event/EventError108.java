/*
 * Raises the event for refused guest credentials. The constructor passes the same display name and
 * VM name to both the localized title key and the description key.
 */
package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * A guest script could not run because the guest credentials were refused.
 */
@EventObject(uuid = "EAA880FB96A5FBA3C9B949999263B125", id = "error108", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError108 extends AbstractEvent {

    public EventError108(String displayName, String vmName) {
        setL7Title("notification.error108.title", displayName, vmName);
        // No reason argument is passed, so the localized text alone must explain the refused
        // login.
        setL7Description("notification.error108.text", displayName, vmName);
    }
}
