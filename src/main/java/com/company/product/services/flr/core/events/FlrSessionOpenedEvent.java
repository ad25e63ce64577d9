/*
 * Event saying that an item recovery session is being opened, which mirrors the closed event. It
 * holds the same two final identifiers, set once by the constructor, and is declared non-transient
 * with INFO as its only severity.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An item recovery session {@code sessionUuid} is being opened for the user session {@code userSessionId}.
 */
@EventObject(
		uuid = "28E437D64F2A46ACB523B0AA38AB4CAB",
		id = "flr.session.opened",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class FlrSessionOpenedEvent extends AbstractEvent {

	private final String userSessionId;
	private final String sessionUuid;

	public FlrSessionOpenedEvent(String userSessionId, String sessionUuid) {
		this.userSessionId = userSessionId;
		this.sessionUuid = sessionUuid;
		// The title key takes no arguments, and the description key receives just sessionUuid, so
		// userSessionId is reachable only through its getter.
		setL7Title("event.flr.session.opened.title");
		setL7Description("event.flr.session.opened.text", sessionUuid);
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	public String getSessionUuid() {
		return sessionUuid;
	}
}
