/*
 * Wraps the encryption details kept as the encryption part of a savepoint's JSON metadata.
 */
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Encryption part of savepoint metadata (JSON).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class BackupEncryptionMetadata {

	/**
	 * Null until set; no checks are applied.
	 */
	private BackupEncryptionInfo backupEncryptionInfo;
}
