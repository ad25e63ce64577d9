/*
 * Announces the start of a file share (NAS) item recovery as a non-transient INFO event. It links
 * the recovery operation to the item recovery session it runs in. It also keeps the session
 * request and the recovery request, so that a listener reading the event has both what opened the
 * session and what was recovered. The title and description keys each take only the backup object
 * name.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A file share (NAS) item recovery started in the item recovery session {@code sessionUuid}; it carries what the activity needs to show and repeat it.
 */
@EventObject(
		uuid = "31C0E34F997C427F983A02E0BE14009E",
		id = "rts.nas.recovery.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class NasRecoveryStartedEvent extends AbstractEvent {

	private final String sessionUuid;
	private final String operationUuid;
	// Holds what the session was opened with. It is stored by reference next to the recovery
	// request, which holds what the recovery itself was asked to do.
	private final SessionRequestDto sessionRequest;
	private final NasRecoveryRequest nasRecoveryRequest;
	private final String backupObjectName;

	public NasRecoveryStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, NasRecoveryRequest nasRecoveryRequest, String backupObjectName) {
		this.sessionUuid = sessionUuid;
		this.operationUuid = operationUuid;
		this.sessionRequest = sessionRequest;
		this.nasRecoveryRequest = nasRecoveryRequest;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.nas.recovery.started.title", backupObjectName);
		// Unlike the completion and progress events, this description carries no status or count,
		// only the backup object name.
		setL7Description("event.rts.nas.recovery.started.text", backupObjectName);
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

	public NasRecoveryRequest getNasRecoveryRequest() {
		return nasRecoveryRequest;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
