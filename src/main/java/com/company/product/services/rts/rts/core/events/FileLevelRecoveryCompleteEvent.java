/*
 * Reports how a file-level recovery operation ended, identified by operationUuid and labelled with
 * the backup name. The constructor keeps the four values in final fields, then passes
 * backupObjectName to the title key and backupObjectName, status and statusDesc to the description
 * key. The getters read the stored values back.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

/**
 * A file-level recovery operation ended ({@code status}: completed, failed or stopped, with the reason in {@code statusDesc}).
 */
@EventObject(
		uuid = "43C29CCA97E14ABE911F8FBF31B22247",
		id = "rts.filelevel.recovery.completed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.ERROR
		})
public class FileLevelRecoveryCompleteEvent extends AbstractEvent {

	private final String operationUuid;
	private final FlrConstants.OPERATION_STATUS status;
	private final String statusDesc;
	private final String backupObjectName;

	public FileLevelRecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String statusDesc, String backupObjectName) {
		this.operationUuid = operationUuid;
		this.status = status;
		this.statusDesc = statusDesc;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.filelevel.recovery.completed.title", backupObjectName);
		// A null statusDesc is turned into "" only for the description argument, so the stored
		// field and getStatusDesc still give null. backupObjectName and status go in as given.
		setL7Description("event.rts.filelevel.recovery.completed.text", backupObjectName, status, statusDesc == null ? "" : statusDesc);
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
