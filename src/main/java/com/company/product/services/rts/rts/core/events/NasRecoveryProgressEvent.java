/*
 * Reports how many items a file share (NAS) item recovery operation has recovered so far, as a
 * non-transient event of INFO severity only. The title key takes the backup object name, and the
 * description key takes that name and the running count.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A file share (NAS) item recovery has recovered {@code totalFound} items so far.
 */
@EventObject(
		uuid = "CEDC812648B1437AA5122FCB8C9149AD",
		id = "rts.nas.recovery.progress",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class NasRecoveryProgressEvent extends AbstractEvent {

	private final String operationUuid;
	// A primitive long, so the count is never null. It is passed to the description as its second
	// argument.
	private final long totalFound;
	private final String backupObjectName;

	public NasRecoveryProgressEvent(String operationUuid, long totalFound, String backupObjectName) {
		this.operationUuid = operationUuid;
		this.totalFound = totalFound;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.nas.recovery.progress.title", backupObjectName);
		setL7Description("event.rts.nas.recovery.progress.text", backupObjectName, totalFound);
	}

	public String getOperationUuid() {
		return operationUuid;
	}

	public long getTotalFound() {
		return totalFound;
	}

	public String getBackupObjectName() {
		return backupObjectName;
	}
}
