package com.company.product.services.util.volatiles.integration;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A recovery point held open (for reading) in a repository: removing it releases the hold.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class ReleaseBackupVolatileObjectInfo extends AbstractVolatileObjectInfo {

	private String savepointUuid;
	private String backupUuid;
	private Long storageId;
	private String storageUuid;
}
