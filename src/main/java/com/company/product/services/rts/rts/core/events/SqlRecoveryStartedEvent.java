package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.SqlRecoveryRequestDto;

/**
 * A SQL Server object recovery started through the agent session {@code agentSessionUuid} on the backup opened in {@code sessionUuid}; it carries what the activity needs to show and repeat it.
 */
@EventObject(
		uuid = "734F752DAE0D42AF966409C3517ED613",
		id = "rts.sql.recovery.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class SqlRecoveryStartedEvent extends AbstractEvent {

	private final String agentSessionUuid;
	private final String sessionUuid;
	private final String operationUuid;
	private final SessionRequestDto sessionRequest;
	private final AgentSessionRequestDto agentSessionRequestDto;
	private final SqlRecoveryRequestDto sqlRecovery;
	private final String backupObjectName;

	public SqlRecoveryStartedEvent(String agentSessionUuid, String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, AgentSessionRequestDto agentSessionRequestDto, SqlRecoveryRequestDto sqlRecovery, String backupObjectName) {
		this.agentSessionUuid = agentSessionUuid;
		this.sessionUuid = sessionUuid;
		this.operationUuid = operationUuid;
		this.sessionRequest = sessionRequest;
		this.agentSessionRequestDto = agentSessionRequestDto;
		this.sqlRecovery = sqlRecovery;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.sql.recovery.started.title", backupObjectName);
		setL7Description("event.rts.sql.recovery.started.text", backupObjectName);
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

	public SqlRecoveryRequestDto getSqlRecovery() {
		return sqlRecovery;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
