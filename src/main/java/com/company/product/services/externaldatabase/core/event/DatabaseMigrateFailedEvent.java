package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The migration of the embedded database to the external database has failed; the product went back to the
 * embedded database.
 */
@EventObject(uuid = "C8FECE6A21444C948B9F82B6460F20CA",
        id = "externaldatabase.migrate.failed",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class DatabaseMigrateFailedEvent extends AbstractEvent {

    public DatabaseMigrateFailedEvent(String reason) {
        setL7Title("event.externaldatabase.migrate.failed.title");
        setL7Description("event.externaldatabase.migrate.failed.text", getReason(reason));
    }
}
