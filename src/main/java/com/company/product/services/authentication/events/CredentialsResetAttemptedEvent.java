package com.company.product.services.authentication.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A7B349FC202AF28FEB99EEAD7B4287D", id = "user.credentials.reset.attempt", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING
})
public class CredentialsResetAttemptedEvent extends AbstractEvent {
    
    /**
     * Constructor for the event.
     * 
     * @param identifier
     *            user identifier (can be username or email)
     * @param searchString
     *            string which param is used to search the user
     * @param emailBased
     *            if search was email based
     *
     */
    public CredentialsResetAttemptedEvent(final String identifier, final String searchString, final boolean emailBased) {
        setL7Title("event.user.default.credentials.reset.attempt.title", searchString);
        setL7Description("event.user.default.credentials.reset.attempt.text", identifier,
                emailBased
                        ? i18nKey("event.user.default.credentials.reset.attempt.text.1")
                        : i18nKey("event.user.default.credentials.reset.attempt.text.2"));
    }
}
