/*
 * Persistent event reporting that a discovery item could not be removed, accepting INFO or ERROR
 * severity.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

@EventObject(
		uuid = "6716BF575A6F4BE1A8937021039B0386",
		id = "di.remove.failed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.ERROR
		})
public class DiscoveryItemRemoveFailedEvent extends AbstractEvent {
	// A null item is allowed: the title and the description both get the i18nKey("common.na") text
	// instead of the item name, since both are built from the same argument.
	public DiscoveryItemRemoveFailedEvent(DiscoveryItem di){
		setL7Title("event.di.remove.failed.title", di != null ? di.getName() : i18nKey("common.na"));
		setL7Description("event.di.remove.failed.text", di != null ? di.getName() : i18nKey("common.na"));
	}
}
