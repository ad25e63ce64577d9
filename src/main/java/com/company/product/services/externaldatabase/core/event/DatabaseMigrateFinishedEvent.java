/*
 * Persistent event, allowed INFO severity only, reporting that the embedded database was migrated
 * to the external one; it carries the tenant's name.
 */
package com.company.product.services.externaldatabase.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The migration of the embedded database to the external database has finished.
 */
@EventObject(uuid = "44C16B955E43412D8786FE806935FF84",
        id = "externaldatabase.migrate.finished",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO })
public class DatabaseMigrateFinishedEvent extends AbstractEvent {

    public DatabaseMigrateFinishedEvent(String tenantName) {
        setL7Title("event.externaldatabase.migrate.finished.title");
        // The tenant name is the one argument filled into the localized description.
        setL7Description("event.externaldatabase.migrate.finished.text", tenantName);
    }
}
