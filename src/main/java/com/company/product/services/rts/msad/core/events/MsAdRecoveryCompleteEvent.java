/*
 * Event published when an Active Directory recovery operation ends, keyed by its operation uuid;
 * its localized title uses the backup object name, and its description adds the status and reason.
 * It is not transient and supports INFO and ERROR severity.
 */
package com.company.product.services.rts.msad.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

/**
 * A Active Directory object recovery operation ended ({@code status}: completed, failed or stopped, with the reason in {@code statusDesc}).
 */
@EventObject(
		uuid = "A79DD7DC819A40CDB6F1EFC246A19474",
		id = "rts.msad.recovery.completed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.ERROR
		})
public class MsAdRecoveryCompleteEvent extends AbstractEvent {

	private final String operationUuid;
	// Completed, failed or stopped; statusDesc holds the reason when there is one.
	private final FlrConstants.OPERATION_STATUS status;
	private final String statusDesc;
	private final String backupObjectName;

	public MsAdRecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String statusDesc, String backupObjectName) {
		this.operationUuid = operationUuid;
		this.status = status;
		this.statusDesc = statusDesc;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.msad.recovery.completed.title", backupObjectName);
		// A null status description becomes an empty string in the description arguments, while
		// getStatusDesc still returns null.
		setL7Description("event.rts.msad.recovery.completed.text", backupObjectName, status, statusDesc == null ? "" : statusDesc);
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

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
