/*
 * Records, as a persisted event raised at INFO or ERROR severity, how a forward of recovered items
 * ended. The constructor stores the outcome and builds the localized title and description from
 * message keys, so the text is fixed once the event is created. The getters return the same values
 * to event consumers.
 */
package com.company.product.services.flr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.FlrConstants;

/**
 * A forward (by e-mail) of recovered items ended ({@code status}: completed, failed or stopped, with the reason in {@code statusDesc}).
 */
@EventObject(
		uuid = "EC973F7FBD994DE5B5345A43B88357A9",
		id = "flr.forward.completed",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.ERROR
		})
public class RecoveryForwardCompletedEvent extends AbstractEvent {

	private final String operationUuid;
	private final FlrConstants.OPERATION_STATUS status;
	// May be null. It is stored as given, but the description receives an empty string in its
	// place.
	private final String statusDesc;
	private final String recoveryTypeName;
	private final String backupObjectName;

	// The operationUuid matches the one carried by the started event of the same forward, so the
	// two events can be paired by that value.
	public RecoveryForwardCompletedEvent(String operationUuid, FlrConstants.OPERATION_STATUS status, String statusDesc, String recoveryTypeName, String backupObjectName) {
		this.operationUuid = operationUuid;
		this.status = status;
		this.statusDesc = statusDesc;
		this.recoveryTypeName = recoveryTypeName;
		this.backupObjectName = backupObjectName;
		setL7Title("event.flr.forward.completed.title", recoveryTypeName, backupObjectName);
		// The arguments are the type name, the object name, the status enum, then statusDesc or an
		// empty string when it is null, so null never reaches the description text.
		setL7Description("event.flr.forward.completed.text", recoveryTypeName, backupObjectName, status, statusDesc == null ? "" : statusDesc);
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
