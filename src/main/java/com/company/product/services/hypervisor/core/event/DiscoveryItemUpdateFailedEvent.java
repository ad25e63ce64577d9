/*
 * Builds an error event whose localized title and text keys are chosen by whether the item was
 * being added or refreshed, then filled with the item info and the elapsed time.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.utils.RenderingUtils;

/**
 * The refresh (or, when new, the adding) of a discovery item failed after {@code seconds}; the reason
 * is on the item's alert.
 */
@EventObject(
		uuid = "436047F08A7F453D93BF169FCF16A502",
		id = "di.update.failed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.ERROR
		})
public class DiscoveryItemUpdateFailedEvent extends AbstractEvent {

	public DiscoveryItemUpdateFailedEvent(DiscoveryItemEventInfo info, int seconds, DiscoveryItem di, boolean isNew) {
		setL7Title(isNew ? "event.di.add.failed.title" : "event.di.update.failed.title", info.getTitle(), info.getName());
		// The given item's own name wins over the info's name, which is used only when the item is
		// null; seconds become milliseconds for prettyMilliseconds, so 90 gives 90000L, and the
		// long factor keeps large counts from overflowing int.
		setL7Description(isNew ? "event.di.add.failed.text" : "event.di.update.failed.text", info.getItemType(),
				di != null ? di.getName() : info.getName(), RenderingUtils.prettyMilliseconds(seconds * 1000L));
	}
}
