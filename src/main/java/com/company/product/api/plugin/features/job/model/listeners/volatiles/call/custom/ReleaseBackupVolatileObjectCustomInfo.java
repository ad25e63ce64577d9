package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Custom info of an unreleased savepoint: the storage that holds it.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ReleaseBackupVolatileObjectCustomInfo {

	private Long storageId;

	private String storageUuid;

	public ReleaseBackupVolatileObjectCustomInfo(final Long storageId, final String storageUuid) {
		this.storageId = storageId;
		this.storageUuid = storageUuid;
	}
}
