/*
 * Event for the start of a download from an item recovery session. It holds the session and
 * operation ids, DTOs of the session and download requests, the client hostname, the request
 * initiator, and the two names used in its texts. Every field is final and assigned once in the
 * constructor, and each getter returns its field as stored. INFO is its only declared severity.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.DownloadRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;

/**
 * A download of items of the item recovery session {@code sessionUuid} started, from the client at {@code hostname}.
 */
@EventObject(
		uuid = "40C77E8912EF4C288CC2B3DE716DC525",
		id = "flr.download.started",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class RecoveryDownloadStartedEvent extends AbstractEvent {

	private final String sessionUuid;
	private final String operationUuid;
	// Both DTOs are kept as the references passed in, so the event reflects whatever state those
	// objects have.
	private final SessionRequestDto sessionRequest;
	private final DownloadRequestDto downloadRequest;
	private final String hostname;
	// initiator appears in neither text; only its getter exposes it.
	private final AbstractRequest.INITIATOR initiator;
	private final String recoveryTypeName;
	private final String backupObjectName;

	public RecoveryDownloadStartedEvent(String sessionUuid, String operationUuid, SessionRequestDto sessionRequest, DownloadRequestDto downloadRequest, String hostname, AbstractRequest.INITIATOR initiator, String recoveryTypeName, String backupObjectName) {
		this.sessionUuid = sessionUuid;
		this.operationUuid = operationUuid;
		this.sessionRequest = sessionRequest;
		this.downloadRequest = downloadRequest;
		this.hostname = hostname;
		this.initiator = initiator;
		this.recoveryTypeName = recoveryTypeName;
		this.backupObjectName = backupObjectName;
		setL7Title("event.flr.download.started.title", recoveryTypeName, backupObjectName);
		// The title gets just the recovery type and backup object names, while the description
		// also takes hostname as a third argument after them.
		setL7Description("event.flr.download.started.text", recoveryTypeName, backupObjectName, hostname);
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

	public DownloadRequestDto getDownloadRequest() {
		return downloadRequest;
	}

	public String getHostname() {
		return hostname;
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
