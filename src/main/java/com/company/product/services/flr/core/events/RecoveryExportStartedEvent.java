/*
 * Event for the start of an export of items from an item recovery session to a share. It stores
 * the session and operation ids, DTOs of the session and export requests, the initiator, and the
 * names for its texts, all in final fields set by the constructor. Unlike the download start
 * event, it has no hostname. INFO is its only severity.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * An export of items of the item recovery session {@code sessionUuid} to a share started.
 */
@EventObject(
		uuid = "FDB278EA00FC49F4B4E03C056A8CB780",
		id = "flr.export.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class RecoveryExportStartedEvent extends AbstractEvent {

	private final String sessionUuid;
	private final String operationUuid;
	private final SessionRequestDto sessionRequest;
	// The export request DTO is kept as the reference given and is not used in either text.
	private final ExportRequestDto exportRequest;
	// initiator is exposed only through its getter, and no message argument carries it.
	private final AbstractRequest.INITIATOR initiator;
	private final String recoveryTypeName;
	private final String backupObjectName;

	public RecoveryExportStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, ExportRequestDto exportRequest, AbstractRequest.INITIATOR initiator, String recoveryTypeName, String backupObjectName) {
		this.sessionUuid = sessionUuid;
		this.operationUuid = operationUuid;
		this.sessionRequest = sessionRequest;
		this.exportRequest = exportRequest;
		this.initiator = initiator;
		this.recoveryTypeName = recoveryTypeName;
		this.backupObjectName = backupObjectName;
		setL7Title("event.flr.export.started.title", recoveryTypeName, backupObjectName);
		// The title and the description receive the same two arguments, the recovery type name and
		// then the backup object name, and nothing else.
		setL7Description("event.flr.export.started.text", recoveryTypeName, backupObjectName);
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

	public ExportRequestDto getExportRequest() {
		return exportRequest;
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
