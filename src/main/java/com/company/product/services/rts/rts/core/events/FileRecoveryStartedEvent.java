/*
 * Records the start of a file recovery to a server with the agent session, the backup session, the
 * operation id, the session, agent session and file recovery requests, and the backup name. The
 * constructor assigns all seven values to final fields and passes only backupObjectName to the
 * title and description keys. The getters hand back the stored references.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;

/**
 * A file recovery to a server started through the agent session {@code agentSessionUuid} on the backup opened in {@code sessionUuid}; it carries what the activity needs to show and repeat it.
 */
@EventObject(
		uuid = "01304199EAD841E3A10838C2FC3F0CD4",
		id = "rts.file.recovery.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class FileRecoveryStartedEvent extends AbstractEvent {

	private final String agentSessionUuid;
	private final String sessionUuid;
	private final String operationUuid;
	private final SessionRequestDto sessionRequest;
	private final AgentSessionRequestDto agentSessionRequestDto;
	// Named fileRecovery rather than with a Dto suffix; its getter is getFileRecovery.
	private final FileRecoveryRequestDto fileRecovery;
	private final String backupObjectName;

	// Arguments are stored without null checks or copies. A request object the caller changes
	// afterwards changes what the getters return.
	public FileRecoveryStartedEvent(String agentSessionUuid, String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, AgentSessionRequestDto agentSessionRequestDto, FileRecoveryRequestDto fileRecovery, String backupObjectName) {
		this.agentSessionUuid = agentSessionUuid;
		this.sessionUuid = sessionUuid;
		this.operationUuid = operationUuid;
		this.sessionRequest = sessionRequest;
		this.agentSessionRequestDto = agentSessionRequestDto;
		this.fileRecovery = fileRecovery;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.file.recovery.started.title", backupObjectName);
		// The description, like the title, carries only backupObjectName. No ids or request
		// details go into either text.
		setL7Description("event.rts.file.recovery.started.text", backupObjectName);
	}

	public String getAgentSessionUuid() {
		return agentSessionUuid;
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

	public AgentSessionRequestDto getAgentSessionRequestDto() {
		return agentSessionRequestDto;
	}

	public FileRecoveryRequestDto getFileRecovery() {
		return fileRecovery;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
