/*
 * Records that a forward of items from an item recovery session began, as a persisted event raised
 * only at INFO severity. Besides the session and operation ids, it keeps the session and forward
 * request objects and the initiator of the forward. The title and description are built once in
 * the constructor from the recovery type and backup object names.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A forward (by e-mail) of items of the item recovery session {@code sessionUuid} started.
 */
@EventObject(
		uuid = "5C6FCED33EA041F69CBCF52000E3C270",
		id = "flr.forward.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class RecoveryForwardStartedEvent extends AbstractEvent {

	private final String sessionUuid;
	private final String operationUuid;
	private final SessionRequestDto sessionRequest;
	// The forward request as the caller passed it. The event keeps the reference it was given.
	private final ForwardRequestDto forwardRequest;
	private final AbstractRequest.INITIATOR initiator;
	private final String recoveryTypeName;
	private final String backupObjectName;

	// The operationUuid is the value the completion event of the same forward also carries, which
	// is how the two events can be matched.
	public RecoveryForwardStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, ForwardRequestDto forwardRequest, AbstractRequest.INITIATOR initiator, String recoveryTypeName, String backupObjectName) {
		this.sessionUuid = sessionUuid;
		this.operationUuid = operationUuid;
		this.sessionRequest = sessionRequest;
		this.forwardRequest = forwardRequest;
		this.initiator = initiator;
		this.recoveryTypeName = recoveryTypeName;
		this.backupObjectName = backupObjectName;
		// The title takes the same two arguments as the completion event's title, so the start and
		// the end of one forward read alike.
		setL7Title("event.flr.forward.started.title", recoveryTypeName, backupObjectName);
		// Unlike the completion event, the description takes only the two names, because no status
		// or reason exists yet when the forward starts.
		setL7Description("event.flr.forward.started.text", recoveryTypeName, backupObjectName);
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

	public ForwardRequestDto getForwardRequest() {
		return forwardRequest;
	}

	public AbstractRequest.INITIATOR getInitiator() {
		return initiator;
	}

	public String getRecoveryTypeName() {
		return recoveryTypeName;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
