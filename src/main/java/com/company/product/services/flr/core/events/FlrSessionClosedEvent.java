/*
 * Event saying that an item recovery session was closed. It carries the user session id and the
 * session uuid in final fields, which the constructor sets once. The @EventObject annotation marks
 * it non-transient with INFO as its only severity.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The item recovery session {@code sessionUuid} of the user session {@code userSessionId} was closed.
 */
@EventObject(
		uuid = "67040522A27F4DB5802C9751F3263DED",
		id = "flr.session.closed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class FlrSessionClosedEvent extends AbstractEvent {

	private final String userSessionId;
	private final String sessionUuid;

	public FlrSessionClosedEvent(String userSessionId, String sessionUuid) {
		this.userSessionId = userSessionId;
		this.sessionUuid = sessionUuid;
		// Only sessionUuid is passed with the description key; userSessionId stays in its field
		// and getter and does not appear in either text.
		setL7Title("event.flr.session.closed.title");
		setL7Description("event.flr.session.closed.text", sessionUuid);
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	public String getSessionUuid() {
		return sessionUuid;
	}
}
