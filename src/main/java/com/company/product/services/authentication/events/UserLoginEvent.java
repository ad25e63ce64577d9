/*
 * Builds the sign-in event. The constructor renders the login into the localized title, puts both
 * the login and the source host into the description, and keeps the login for getUsername.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

/**
 * A user has signed in.
 */
@EventObject(uuid = "187DEAF38EC94E44BCCFE49333C72616", id = "user.login", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class UserLoginEvent extends AbstractEvent {

    private String username;

    public UserLoginEvent(final String username, @N final String sourceHost) {
        this.username = username;
        setL7Title("event.user.login.title", username);
        // Only the host may be null; it passes through RenderingUtils.prettyEmpty, while the
        // username is used as given.
        setL7Description("event.user.login.text", username, RenderingUtils.prettyEmpty(sourceHost));
    }

    public String getUsername() {
        return username;
    }
}
