package com.company.product.services.util.volatiles.integration;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A recovery point being written into a repository and not committed yet: removing it rolls the
 * write back.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class UncommittedSavepointVolatileObjectInfo extends AbstractVolatileObjectInfo {

	private String savepointUuid;
	private String backupUuid;
	private Long storageId;
	private String storageUuid;
	private AbstractPluginBackupObject.SOURCE_TYPE backupObjectSourceType;
}
