/*
 * Builds the event for a removed tenant from its name alone, so no tenant object is kept after
 * construction.
 */
package com.company.product.services.multitenancy.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "8A9E9EF43ED6B9D0013ED74AA44B0004", id = "tenant.removed", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class TenantRemovedEvent extends AbstractEvent{

	public TenantRemovedEvent(String name, boolean wasDestroyed) {
		setL7Title("event.mt.removed.title");
		// wasDestroyed picks the second description argument: true passes the text.1 key and false
		// passes the text.3 key, each through i18nKey.
		setL7Description("event.mt.removed.text", name,
				wasDestroyed ? i18nKey("event.mt.removed.text.1") : i18nKey("event.mt.removed.text.3"));
	}
	
}
