/*
 * Reports how many items a Microsoft 365 item recovery operation has recovered so far, as a
 * non-transient event of INFO severity only. The title key takes the backup object name, and the
 * description key takes that name and the running count.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A Microsoft 365 item recovery has recovered {@code recoveredItem} items so far.
 */
@EventObject(
		uuid = "8A212F3D012445D795A205040C6A3AE4",
		id = "rts.office365.recovery.progress",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class Office365RecoveryProgressEvent extends AbstractEvent {

	private final String operationUuid;
	// A boxed Long, unlike the primitive count of the file share progress event. A null here is
	// stored and passed to the description unchanged.
	private final Long recoveredItem;
	private final String backupObjectName;

	public Office365RecoveryProgressEvent(String operationUuid, Long recoveredItem, String backupObjectName) {
		this.operationUuid = operationUuid;
		this.recoveredItem = recoveredItem;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.office365.recovery.progress.title", backupObjectName);
		setL7Description("event.rts.office365.recovery.progress.text", backupObjectName, recoveredItem);
	}

	public String getOperationUuid() {
		return operationUuid;
	}

	public Long getRecoveredItem() {
		return recoveredItem;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
