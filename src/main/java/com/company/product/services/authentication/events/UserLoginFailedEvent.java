/*
 * Records a failed login as a persisted event with info, warning or error severity. The
 * constructor keeps the username in a field and fills a localized title and description from the
 * username, whether a password was supplied, and the failure reason. The getter and setter only
 * touch the field, so changing the username later leaves the description built in the constructor
 * as it was.
 */
package com.company.product.services.authentication.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

/**
 * Login failed event.
 */
@EventObject(uuid = "8A9E9EF63CFDB640013CFDB640690000", id = "user.login.failed", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class UserLoginFailedEvent extends AbstractEvent {

    private String username;

    /**
     * Constructor
     * 
     * @param username
     *            username
     * @param password
     *            password
     * @param reason
     *            failure reason
     */
    public UserLoginFailedEvent(
            @N final String username,
            @N final String password,
            final Object reason) {
        this.username = username;
        setL7Title("event.user.login.failed.title");
        // The password itself never enters the text; only whether it was non-null is rendered, as
        // a boolean.
        setL7Description("event.user.login.failed.text",
                RenderingUtils.prettyEmpty(username),
                RenderingUtils.prettyBoolean(password != null),
                getReason(reason));
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
