/*
 * Records that a disk mount session belonging to a user session was closed, holding both
 * identifiers. The constructor sets a title key with no arguments and a description key whose only
 * argument is sessionUuid, so userSessionId is reachable only through its getter.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The disk mount session {@code sessionUuid} of the user session {@code userSessionId} was closed.
 */
@EventObject(
		uuid = "A6F8480373BF4F0A84146A8E582613FC",
		id = "rts.disk.mount.session.closed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class DiskMountSessionClosedEvent extends AbstractEvent {

	private final String userSessionId;
	private final String sessionUuid;

	public DiskMountSessionClosedEvent(String userSessionId, String sessionUuid) {
		this.userSessionId = userSessionId;
		this.sessionUuid = sessionUuid;
		setL7Title("event.rts.disk.mount.session.closed.title");
		setL7Description("event.rts.disk.mount.session.closed.text", sessionUuid);
	}

	public String getUserSessionId() {
		return userSessionId;
	}

	public String getSessionUuid() {
		return sessionUuid;
	}
}
