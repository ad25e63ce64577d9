/*
 * Reports how a Microsoft Exchange item recovery operation ended, identified by operationUuid and
 * labelled with the backup name. The constructor stores the four final fields and builds the title
 * from backupObjectName and the description from backupObjectName, status and statusDesc. The
 * getters return exactly what was passed in.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

/**
 * A Microsoft Exchange item recovery operation ended ({@code status}: completed, failed or stopped, with the reason in {@code statusDesc}).
 */
@EventObject(
		uuid = "AAF73D77F9CF4FBFB65D2993C3E53506",
		id = "rts.exchange.recovery.completed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.ERROR
		})
public class ExchangeRecoveryCompleteEvent extends AbstractEvent {

	private final String operationUuid;
	private final FlrConstants.OPERATION_STATUS status;
	private final String statusDesc;
	private final String backupObjectName;

	public ExchangeRecoveryCompleteEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String statusDesc, String backupObjectName) {
		this.operationUuid = operationUuid;
		this.status = status;
		this.statusDesc = statusDesc;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.exchange.recovery.completed.title", backupObjectName);
		// statusDesc is the only argument guarded here. For example, status given with statusDesc
		// null yields description arguments backupObjectName, status and "", while getStatusDesc
		// returns null.
		setL7Description("event.rts.exchange.recovery.completed.text", backupObjectName, status, statusDesc == null ? "" : statusDesc);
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
