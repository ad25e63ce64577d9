/*
 * Records the start of a file-level recovery inside an item recovery session, carrying the session
 * id, the operation id, the session request, the recovery request and the backup name. Unlike the
 * disk mount, Exchange and file recovery started events, it has no agent session id. Its recovery
 * request is the API call type FileLevelRecoveryRequest, not an events DTO. The constructor stores
 * five values and uses only backupObjectName for the title and description.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A file-level recovery started in the item recovery session {@code sessionUuid}; it carries what the activity needs to show and repeat it.
 */
@EventObject(
		uuid = "92273B62A04541E49422ED4777D1EC43",
		id = "rts.filelevel.recovery.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class FileLevelRecoveryStartedEvent extends AbstractEvent {

	private final String sessionUuid;
	private final String operationUuid;
	private final SessionRequestDto sessionRequest;
	// Kept as the caller's reference without copying. Later changes to that request show through
	// getFileLevelRecoveryRequest.
	private final FileLevelRecoveryRequest fileLevelRecoveryRequest;
	private final String backupObjectName;

	// None of the five arguments is checked for null; each is stored and returned as given.
	public FileLevelRecoveryStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, FileLevelRecoveryRequest fileLevelRecoveryRequest, String backupObjectName) {
		this.sessionUuid = sessionUuid;
		this.operationUuid = operationUuid;
		this.sessionRequest = sessionRequest;
		this.fileLevelRecoveryRequest = fileLevelRecoveryRequest;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.filelevel.recovery.started.title", backupObjectName);
		// Title and description both receive only backupObjectName.
		setL7Description("event.rts.filelevel.recovery.started.text", backupObjectName);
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

	public FileLevelRecoveryRequest getFileLevelRecoveryRequest() {
		return fileLevelRecoveryRequest;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
