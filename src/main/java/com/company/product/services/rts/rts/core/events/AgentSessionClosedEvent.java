package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The agent session (a connection to the agent of a recovery target) {@code sessionUuid} of the user session {@code userSessionId} was closed.
 */
@EventObject(
		uuid = "0ABE56DB869F4D5499F84A3C8890E4B5",
		id = "rts.agent.session.closed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class AgentSessionClosedEvent extends AbstractEvent {

	private final String userSessionId;
	private final String sessionUuid;

	public AgentSessionClosedEvent(String userSessionId, String sessionUuid) {
		this.userSessionId = userSessionId;
		this.sessionUuid = sessionUuid;
		setL7Title("event.rts.agent.session.closed.title");
		setL7Description("event.rts.agent.session.closed.text", sessionUuid);
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	public String getSessionUuid() {
		return sessionUuid;
	}
}
