package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;

/**
 * The refresh of a discovery item (vCenter, account, share...) has started; its progress is reported
 * on this event.
 */
@EventObject(
		uuid = "234EDBBE3B974A8EA9301184B97C4AD9",
		id = "di.update.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class DiscoveryItemUpdateStartedEvent extends AbstractEvent {

	public DiscoveryItemUpdateStartedEvent(DiscoveryItemEventInfo info) {
		setL7Title("event.di.update.started.title", info.getTitle(), info.getName());
		setL7Description("event.di.update.started.text", info.getItemType(), info.getName());
	}
}
