/*
 * Records the start of a Microsoft Exchange item recovery with the agent session, the backup
 * session, the operation id, the session, agent session and Exchange recovery requests, and the
 * backup name. The constructor assigns all seven values to final fields and hands only
 * backupObjectName to the title and description keys. The getters return the stored references.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;

/**
 * A Microsoft Exchange item recovery started through the agent session {@code agentSessionUuid} on the backup opened in {@code sessionUuid}; it carries what the activity needs to show and repeat it.
 */
@EventObject(
		uuid = "8C1BA74E5CCB4B6E953EB1493150ACE6",
		id = "rts.exchange.recovery.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class ExchangeRecoveryStartedEvent extends AbstractEvent {

	private final String agentSessionUuid;
	private final String sessionUuid;
	private final String operationUuid;
	private final SessionRequestDto sessionRequest;
	private final AgentSessionRequestDto agentSessionRequestDto;
	// Held under the name recoveryRequestDto, with the getter getRecoveryRequestDto.
	private final ExchangeRecoveryRequestDto recoveryRequestDto;
	private final String backupObjectName;

	// Every argument is stored as given without null checks or copying. Changes the caller later
	// makes to the request objects show through the getters.
	public ExchangeRecoveryStartedEvent(String agentSessionUuid, String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, AgentSessionRequestDto agentSessionRequestDto, ExchangeRecoveryRequestDto recoveryRequestDto, String backupObjectName) {
		this.agentSessionUuid = agentSessionUuid;
		this.sessionUuid = sessionUuid;
		this.operationUuid = operationUuid;
		this.sessionRequest = sessionRequest;
		this.agentSessionRequestDto = agentSessionRequestDto;
		this.recoveryRequestDto = recoveryRequestDto;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.exchange.recovery.started.title", backupObjectName);
		// The description gets the same single argument as the title, backupObjectName. The ids
		// and requests are not part of either text.
		setL7Description("event.rts.exchange.recovery.started.text", backupObjectName);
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

	public ExchangeRecoveryRequestDto getRecoveryRequestDto() {
		return recoveryRequestDto;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
