/*
 * Result of RepositoryService.getBackupObject: the shared success and error fields plus the object
 * found.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A backup object read from a repository.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class GetBackupObjectResponse extends RepositoryResponse {

	/**
	 * Savepoints are listed only when the call asked for them with withSavepoints.
	 */
	private AbstractPluginBackupObject backupObject;
}
