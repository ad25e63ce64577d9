package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The embedded database file has grown past the size the embedded database serves well (2 GiB); an external
 * database is advised.
 */
@EventObject(uuid = "877DC9EF96D84D66B4488EBED8F5BEF4",
        id = "externaldatabase.size.over.limit",
        isTransient = false,
        dismissible = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO })
public class DatabaseSizeOverLimitEvent extends AbstractEvent {

    public DatabaseSizeOverLimitEvent() {
        setL7Title("event.externaldatabase.size.over.limit.title");
        setL7Description("event.externaldatabase.size.over.limit.text");
    }
}
