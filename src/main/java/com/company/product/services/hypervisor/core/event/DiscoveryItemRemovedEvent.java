/*
 * Persistent event reporting that a discovery item was removed, accepting INFO or ERROR severity.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

@EventObject(
		uuid = "2C9050823267B6CA013267B6CA660000",
		id = "di.removed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.ERROR
		})
public class DiscoveryItemRemovedEvent extends AbstractEvent {
	// With a null item both the title and the description fall back to i18nKey("common.na");
	// otherwise each is filled with the item's name.
	public DiscoveryItemRemovedEvent(DiscoveryItem di){
		setL7Title("event.di.removed.title", di != null ? di.getName() : i18nKey("common.na"));
		setL7Description("event.di.removed.text", di != null ? di.getName() : i18nKey("common.na"));
	}
}
