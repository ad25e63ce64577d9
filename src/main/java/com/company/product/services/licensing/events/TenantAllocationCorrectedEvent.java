/*
 * Defines a transient event, allowed at info, warning or error severity, that carries the
 * recomputed allocations keyed by string; the text keys take no parameters, so the map is only
 * reachable through the getter.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

import java.util.Map;

/**
 * The unit allocations of the tenants were recomputed for a new licence.
 */
@EventObject(
        uuid = "125B8854161F4217BD80B0801CE87DBE",
        id = "licensing.tenant.allocation.corrected",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class TenantAllocationCorrectedEvent extends AbstractEvent {

    // Holds the caller's map reference as given, neither copied nor checked, so null is allowed.
    private final Map<String, AllocationInfo> newAllocation;

    public TenantAllocationCorrectedEvent(Map<String, AllocationInfo> newAllocation) {
        this.newAllocation = newAllocation;
        setL7Title("event.licensing.tenant.allocation.corrected.title");
        setL7Description("event.licensing.tenant.allocation.corrected.text");
    }

    public Map<String, AllocationInfo> getNewAllocation() {
        return newAllocation;
    }
}
