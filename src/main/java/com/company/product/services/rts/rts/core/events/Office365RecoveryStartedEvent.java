/*
 * Announces the start of a Microsoft 365 item recovery as a non-transient INFO event. It links the
 * recovery operation to the item recovery session it runs in. It also keeps the session request
 * and the Microsoft 365 recovery request, so that a listener reading the event has both what
 * opened the session and what was recovered. The title and description keys each take only the
 * backup object name.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A Microsoft 365 item recovery started in the item recovery session {@code sessionUuid}; it carries what the activity needs to show and repeat it.
 */
@EventObject(
		uuid = "08A0C06504844A399C1748DAE0D39ADA",
		id = "rts.office365.recovery.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class Office365RecoveryStartedEvent extends AbstractEvent {

	private final String sessionUuid;
	private final String operationUuid;
	// Holds what the session was opened with. It is stored by reference next to the recovery
	// request, which holds what the recovery itself was asked to do.
	private final SessionRequestDto sessionRequest;
	private final Office365RecoveryRequest office365RecoveryRequest;
	private final String backupObjectName;

	public Office365RecoveryStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, Office365RecoveryRequest office365RecoveryRequest, String backupObjectName) {
		this.sessionUuid = sessionUuid;
		this.operationUuid = operationUuid;
		this.sessionRequest = sessionRequest;
		this.office365RecoveryRequest = office365RecoveryRequest;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.office365.recovery.started.title", backupObjectName);
		// Unlike the completion and progress events, this description carries no status or count,
		// only the backup object name.
		setL7Description("event.rts.office365.recovery.started.text", backupObjectName);
	}

	public String getSessionUuid() {
		return sessionUuid;
	}

	public String getOperationUuid() {
		return operationUuid;
	}

	public SessionRequestDto getSessionRequest() {
		return sessionRequest;
	}

	public Office365RecoveryRequest getOffice365RecoveryRequest() {
		return office365RecoveryRequest;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
