package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * Raised (transient, to the alerter's listeners) once the program has enabled the master tenant and started the
 * enabled tenants at start-up.
 */
@EventObject(uuid = "A81206FB96EB4B79A9C8D46CCE7EBDB5", id = "tenant.initialization.completed", isTransient = true,
        supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class TenantInitializationCompletedEvent implements BasicEvent {

    private final String tid;

    public TenantInitializationCompletedEvent(String tid) {
        this.tid = tid;
    }

    public String getTid() {
        return tid;
    }

    @Override
    public String toEnglishString() {
        return "Tenant initialization completed: " + tid;
    }
}
