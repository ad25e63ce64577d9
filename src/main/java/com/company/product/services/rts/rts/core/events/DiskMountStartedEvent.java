/*
 * Records the start of a disk mount recovery together with what identifies and describes it: the
 * agent session, the backup session, the operation id, three request DTOs and the backup name. The
 * constructor stores all seven values and passes only backupObjectName to the title and
 * description keys. The getters return the stored references.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;

/**
 * A disk mount recovery (disks of a backup mounted on a server) started through the agent session {@code agentSessionUuid} on the backup opened in {@code sessionUuid}; it carries what the activity needs to show and repeat it.
 */
@EventObject(
		uuid = "F77C5FA5FDFE4D4D912AD9FE8CD8AE97",
		id = "rts.disk.mount.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class DiskMountStartedEvent extends AbstractEvent {

	private final String agentSessionUuid;
	private final String sessionUuid;
	private final String operationUuid;
	// The three request objects are assigned as given, not copied. A caller that changes one of
	// them after building the event changes what the getters return.
	private final SessionRequestDto sessionRequest;
	private final AgentSessionRequestDto agentSessionRequestDto;
	private final DiskMountRequestDto diskMountRequestDto;
	private final String backupObjectName;

	// No argument is checked for null; a null passed here is stored and returned by the matching
	// getter.
	public DiskMountStartedEvent(String agentSessionUuid, String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, AgentSessionRequestDto agentSessionRequestDto, DiskMountRequestDto diskMountRequestDto, String backupObjectName) {
		this.agentSessionUuid = agentSessionUuid;
		this.sessionUuid = sessionUuid;
		this.operationUuid = operationUuid;
		this.sessionRequest = sessionRequest;
		this.agentSessionRequestDto = agentSessionRequestDto;
		this.diskMountRequestDto = diskMountRequestDto;
		this.backupObjectName = backupObjectName;
		// Both the title and description take only backupObjectName. None of the ids or requests
		// appear in them.
		setL7Title("event.rts.disk.mount.started.title", backupObjectName);
		setL7Description("event.rts.disk.mount.started.text", backupObjectName);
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

	public DiskMountRequestDto getDiskMountRequestDto() {
		return diskMountRequestDto;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
