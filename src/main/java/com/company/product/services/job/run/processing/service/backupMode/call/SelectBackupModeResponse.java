/*
 * Holds a backup-mode decision: two final values set through the Lombok-made constructor, and a
 * flag that starts false and is set afterwards through a chaining setter, which Lombok then does
 * not regenerate.
 */
package com.company.product.services.job.run.processing.service.backupMode.call;

import com.company.product.api.plugin.features.job.JobConstants;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Data
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class SelectBackupModeResponse {
	private final boolean fullBackup;
	private final JobConstants.FULL_BACKUP_MODE fullBackupMode;
	private boolean forcedByEncryptionChange;

	public SelectBackupModeResponse setForcedByEncryptionChange(final boolean forcedByEncryptionChange) {
		this.forcedByEncryptionChange = forcedByEncryptionChange;
		return this;
	}

}
