package com.company.product.services.multitenancy.core.event;

/**
 * Published (as a Spring application event) once the program has enabled the master tenant and started the enabled
 * tenants at start-up.
 */
public class TenantInitializationCompletedEvent {

    private final String tid;

    public TenantInitializationCompletedEvent(String tid) {
        this.tid = tid;
    }

    public String getTid() {
        return tid;
    }
}
