/*
 * Builds the event raised once a tenant edit finishes, with a title key and a description key that
 * takes the tenant's name. It keeps the Tenant so listeners can read it back through getTenant.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

@EventObject(uuid = "8A9E9EF43ED6B9D0013ED6EB60EE0003", id = "tenant.edited", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class TenantEditFinishedEvent extends AbstractEvent {
	
	private final Tenant tenant;
	
	public TenantEditFinishedEvent(Tenant add) {
		super();
		setL7Title("event.mt.edited.title");
		// The name is read before the field is set, so a null tenant fails here with a
		// NullPointerException.
		setL7Description("event.mt.edited.text", add.getName());
		tenant = add;
	}
	
	public Tenant getTenant() {
		return tenant;
	}
}
