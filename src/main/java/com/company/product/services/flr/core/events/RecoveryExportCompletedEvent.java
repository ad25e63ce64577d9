/*
 * Event for the end of an export of recovered items to a share, which allows INFO and ERROR
 * severities. Its shape matches the download completion event, but it uses the export message
 * keys. The constructor fills five final fields, then sets the title from the two names and the
 * description from the names, status and statusDesc.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

/**
 * A export of recovered items to a share ended ({@code status}: completed, failed or stopped, with the reason in {@code statusDesc}).
 */
@EventObject(
		uuid = "06DF11ED49C8458EBD251BE73D45E819",
		id = "flr.export.completed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.ERROR
		})
public class RecoveryExportCompletedEvent extends AbstractEvent {

	// operationUuid is stored for its getter only; it is not an argument of either message key.
	private final String operationUuid;
	private final FlrConstants.OPERATION_STATUS status;
	private final String statusDesc;
	private final String recoveryTypeName;
	private final String backupObjectName;

	public RecoveryExportCompletedEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String statusDesc, String recoveryTypeName, String backupObjectName) {
		this.operationUuid = operationUuid;
		this.status = status;
		this.statusDesc = statusDesc;
		this.recoveryTypeName = recoveryTypeName;
		this.backupObjectName = backupObjectName;
		setL7Title("event.flr.export.completed.title", recoveryTypeName, backupObjectName);
		// A null statusDesc is swapped for an empty string only here, and getStatusDesc still
		// returns null. The arguments are, in order, the two names, the status enum and the
		// description.
		setL7Description("event.flr.export.completed.text", recoveryTypeName, backupObjectName, status, statusDesc == null ? "" : statusDesc);
	}

	public String getOperationUuid() {
		return operationUuid;
	}

	public FlrConstants.OPERATION_STATUS getStatus() {
		return status;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public String getRecoveryTypeName() {
		return recoveryTypeName;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
