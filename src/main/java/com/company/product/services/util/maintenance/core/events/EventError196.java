/*
 * Event for low free heap; its description reports the JVM's maximum heap in whole mebibytes.
 */
package com.company.product.services.util.maintenance.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The product is short of memory (less free heap than the setting
 * "system.product.free.memory.threshold" asks for).
 */
@EventObject(
        uuid = "8A9E9EEF3D922965013D9310D1F20196",
        id = "error196",
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        }
)
public class EventError196 extends AbstractEvent {

    public EventError196() {
        setL7Title("notification.error196.title");
        // maxMemory is in bytes and the division truncates, so 2,147,483,648 bytes gives 2048;
        // with no heap limit the JVM reports Long.MAX_VALUE, which yields a very large number.
        setL7Description("notification.error196.text", Runtime.getRuntime().maxMemory() / (1024L * 1024L));
    }
}
