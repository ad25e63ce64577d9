/*
 * Records the start of an Active Directory recovery with what is needed to show it again or repeat
 * it: the virtual-mount and agent session uuids, the operation uuid, both session requests and the
 * recovery request DTO. Every field is final and set once by the constructor. Only the backup
 * object name feeds the localized title and description, and the event supports only INFO
 * severity.
 */
package com.company.product.services.rts.msad.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;

/**
 * A Active Directory object recovery started through the agent session {@code agentSessionUuid} on the backup opened in {@code sessionUuid}; it carries what the activity needs to show and repeat it.
 */
@EventObject(
		uuid = "AF1DA0D6E9FB4F3C8C9E566A307014B8",
		id = "rts.msad.recovery.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class MsAdRecoveryStartedEvent extends AbstractEvent {

	private final String agentSessionUuid;
	private final String sessionUuid;
	private final String operationUuid;
	// The request that opened the backup session, kept alongside the agent session request so both
	// sessions can be opened again.
	private final SessionRequestDto sessionRequest;
	private final AgentSessionRequestDto agentSessionRequestDto;
	// Built from the recovery request with items copied and enums mapped by name.
	private final MsAdRecoveryRequestDto msadRecovery;
	private final String backupObjectName;

	// Stores every argument as given, without null checks; the DTOs are kept by reference.
	public MsAdRecoveryStartedEvent(String agentSessionUuid, String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, AgentSessionRequestDto agentSessionRequestDto, MsAdRecoveryRequestDto msadRecovery, String backupObjectName) {
		this.agentSessionUuid = agentSessionUuid;
		this.sessionUuid = sessionUuid;
		this.operationUuid = operationUuid;
		this.sessionRequest = sessionRequest;
		this.agentSessionRequestDto = agentSessionRequestDto;
		this.msadRecovery = msadRecovery;
		this.backupObjectName = backupObjectName;
		// Both texts take only the backup object name, since a started event has no status or
		// reason yet.
		setL7Title("event.rts.msad.recovery.started.title", backupObjectName);
		setL7Description("event.rts.msad.recovery.started.text", backupObjectName);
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

	public MsAdRecoveryRequestDto getMsadRecovery() {
		return msadRecovery;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
