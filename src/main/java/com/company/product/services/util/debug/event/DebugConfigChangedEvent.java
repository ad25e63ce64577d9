/*
 * Carries a DebugConfig snapshot as a transient, INFO-level platform event. The instance only
 * holds the config given to its constructor and renders it as text for both of its string forms.
 */
package com.company.product.services.util.debug.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.util.debug.model.DebugConfig;

@EventObject(uuid = "8A9E9ED63750271B01375056C6170003", id = "system.debug.config", isTransient = true,
        supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class DebugConfigChangedEvent implements BasicEvent {
    private DebugConfig config;

    public DebugConfigChangedEvent(DebugConfig config) {
        this.config = config;
    }

    public DebugConfig getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "DebugConfigChangedEvent{" +
                "config=" + config +
                '}';
    }

    /**
     * The English form is the same text as toString, so both include the config's own toString
     * output.
     */
    public String toEnglishString() {
        return toString();
    }
}
