/*
 * Builds the sign-out event. The constructor renders the login into the localized title and
 * description and keeps it for getUsername.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A user has signed out.
 */
@EventObject(uuid = "93065540BA7746E7B4C5437FBE17EB61", id = "user.logout", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class UserLogoutEvent extends AbstractEvent {

    private String username;

    public UserLogoutEvent(final String username) {
        this.username = username;
        setL7Title("event.user.logout.title", username);
        // Unlike the sign-in event, no source host is recorded and the username goes in
        // unformatted.
        setL7Description("event.user.logout.text", username);
    }

    public String getUsername() {
        return username;
    }
}
