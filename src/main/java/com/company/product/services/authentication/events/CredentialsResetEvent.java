package com.company.product.services.authentication.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

/**
 * The end of a credentials reset: the security token was accepted (the user's password reset) or refused.
 */
@EventObject(uuid = "782E356189BE49F7932BD03F95049C1F", id = "user.credentials.reset", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR
})
public class CredentialsResetEvent extends AbstractEvent {

    /**
     * @param callerIdentifier the address the request came from
     * @param subject          the user's login on success, the token sent otherwise
     * @param success          whether the password was reset
     * @param reason           why the reset was refused
     */
    public CredentialsResetEvent(@N final String callerIdentifier, @N final String subject, final boolean success,
            @N final String reason) {
        if (success) {
            setL7Title("event.user.credentials.reset.done.title", RenderingUtils.prettyEmpty(subject));
            setL7Description("event.user.credentials.reset.done.text", RenderingUtils.prettyEmpty(subject),
                    RenderingUtils.prettyEmpty(callerIdentifier));
        } else {
            setL7Title("event.user.credentials.reset.failed.title");
            setL7Description("event.user.credentials.reset.failed.text", RenderingUtils.prettyEmpty(callerIdentifier),
                    RenderingUtils.prettyEmpty(reason));
        }
    }
}
