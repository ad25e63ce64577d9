/*
 * Identifies the savepoint an item-restore session opens: the repository, the backup object and
 * the savepoint identifiers. An optional session identifier, proxy transporter and source type are
 * set through chained setters.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Opens an item-restore session on a savepoint of a backup object in a repository.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class CreateRestoreFromBackupSessionRequest extends Request {

	private PluginBackupRepository repository;

	private String backupObjectUuid;

	private String savepointUuid;

	private String sessionUuid;

	private TransporterHostInfo proxyTransporterHostInfo;

	private AbstractPluginBackupObject.SOURCE_TYPE sourceType;

	/**
	 * Sets only the three required fields; sessionUuid, proxyTransporterHostInfo and sourceType
	 * stay null until their setters are called.
	 */
	public CreateRestoreFromBackupSessionRequest(final PluginBackupRepository repository, final String backupObjectUuid, final String savepointUuid) {
		this.repository = repository;
		this.backupObjectUuid = backupObjectUuid;
		this.savepointUuid = savepointUuid;
	}
}
