/*
 * Records where an uncommitted savepoint lives, by storage id and uuid, along with the source type
 * of its backup object. It serves as custom info for a creation report.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Custom info of an uncommitted savepoint: its storage and the source type of its backup object.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class UncommittedSavepointVolatileObjectCustomInfo {

	/**
	 * Boxed, so an absent id stays null instead of zero.
	 */
	private Long storageId;

	private String storageUuid;

	private AbstractPluginBackupObject.SOURCE_TYPE backupObjectSourceType;

	/**
	 * Sets all three fields in one step.
	 */
	public UncommittedSavepointVolatileObjectCustomInfo(final Long storageId, final String storageUuid, final AbstractPluginBackupObject.SOURCE_TYPE backupObjectSourceType) {
		this.storageId = storageId;
		this.storageUuid = storageUuid;
		this.backupObjectSourceType = backupObjectSourceType;
	}
}
