/*
 * Builds an info event for a finished refresh or addition, picking the added or updated
 * localization keys by isNew and filling in the title, item type, name and duration.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.utils.RenderingUtils;

/**
 * A discovery item was refreshed (or, when new, added) successfully; {@code seconds} is how long it
 * took.
 */
@EventObject(
		uuid = "0B3C2D951856437C9CF053065D65B403",
		id = "di.updated",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class DiscoveryItemUpdatedEvent extends AbstractEvent {

	public DiscoveryItemUpdatedEvent(DiscoveryItemEventInfo info, int seconds, DiscoveryItem di, boolean isNew) {
		setL7Title(isNew ? "event.di.added.title" : "event.di.updated.title", info.getTitle(), info.getName());
		// A null item falls back to the info's name; multiplying by 1000L makes the product a
		// long, so a large second count cannot overflow int before formatting.
		setL7Description(isNew ? "event.di.added.text" : "event.di.updated.text", info.getItemType(),
				di != null ? di.getName() : info.getName(), RenderingUtils.prettyMilliseconds(seconds * 1000L));
	}
}
