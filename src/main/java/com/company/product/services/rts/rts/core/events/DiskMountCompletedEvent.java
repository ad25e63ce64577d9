/*
 * Reports how a disk mount recovery operation ended, identified by operationUuid and labelled with
 * the backup name. The constructor stores the four values, then passes backupObjectName to the
 * title key and backupObjectName, status and statusDesc to the description key. The getters return
 * the stored values unchanged.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

/**
 * A disk mount recovery operation ended ({@code status}: completed, failed or stopped, with the reason in {@code statusDesc}).
 */
@EventObject(
		uuid = "4CA5D1944191402089A8B71285E7AF95",
		id = "rts.disk.mount.completed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.ERROR
		})
public class DiskMountCompletedEvent extends AbstractEvent {

	private final String operationUuid;
	private final FlrConstants.OPERATION_STATUS status;
	private final String statusDesc;
	private final String backupObjectName;

	public DiskMountCompletedEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String statusDesc, String backupObjectName) {
		this.operationUuid = operationUuid;
		this.status = status;
		this.statusDesc = statusDesc;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.disk.mount.completed.title", backupObjectName);
		// With statusDesc null, the third description argument is "" while getStatusDesc still
		// returns null. backupObjectName and status get no such guard and are passed on as given,
		// null included.
		setL7Description("event.rts.disk.mount.completed.text", backupObjectName, status, statusDesc == null ? "" : statusDesc);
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
