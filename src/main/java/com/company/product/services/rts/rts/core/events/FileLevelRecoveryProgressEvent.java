/*
 * Reports the running count of items a file-level recovery has recovered, keyed by operationUuid
 * and labelled with the backup name. The constructor stores the three values and passes
 * backupObjectName to the title key and backupObjectName with totalFound to the description key.
 * Because the fields are final, each new count needs a new event.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * A file-level recovery has recovered {@code totalFound} items so far.
 */
@EventObject(
		uuid = "B517992D67E94D45B198BE71639AABFF",
		id = "rts.filelevel.recovery.progress",
		isTransient = false,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.INFO
		})
public class FileLevelRecoveryProgressEvent extends AbstractEvent {

	private final String operationUuid;
	// A primitive long, so it is never null. The constructor accepts any value, zero and negatives
	// included.
	private final long totalFound;
	private final String backupObjectName;

	public FileLevelRecoveryProgressEvent(String operationUuid, long totalFound, String backupObjectName) {
		this.operationUuid = operationUuid;
		this.totalFound = totalFound;
		this.backupObjectName = backupObjectName;
		setL7Title("event.rts.filelevel.recovery.progress.title", backupObjectName);
		// For 42 items the description arguments are backupObjectName and 42.
		setL7Description("event.rts.filelevel.recovery.progress.text", backupObjectName, totalFound);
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
