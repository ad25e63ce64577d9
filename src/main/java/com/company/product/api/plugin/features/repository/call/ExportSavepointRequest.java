package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.repository.model.PluginNetworkFolder;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Exports the disks of one savepoint of a repository into a folder.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ExportSavepointRequest {

	private PluginBackupRepository repository;

	private String backupObjectUuid;

	private String savepointUuid;

	private AbstractPluginBackupObject.SOURCE_TYPE sourceType;

	/**
	 * Identifiers of the savepoint's disks to export; null or empty exports every disk.
	 */
	private List<String> diskIdentifiers;

	private RepositoryConstants.EXPORT_FORMAT format;

	/**
	 * The share that holds the target folder; null when the target is a folder of the repository's transporter.
	 */
	private PluginNetworkFolder targetShare;

	/**
	 * Without a share: the absolute path of the target folder on the transporter. With a share: a folder
	 * below the share's address, or empty for the share itself.
	 */
	private String targetPath;

	/**
	 * How the savepoint is encrypted, with the hash of the password chosen for it; null when it is not
	 * encrypted.
	 */
	private BackupEncryptionInfo encryptionInfo;

	private ProgressListener progressListener;

	private StopCheckCallback stopCheckCallback;

	@Override
	public String toString() {
		return "ExportSavepointRequest{repository=" + repository + ", backupObjectUuid=" + backupObjectUuid + ", savepointUuid="
				+ savepointUuid + ", diskIdentifiers=" + diskIdentifiers + ", format=" + format + ", targetShare=" + targetShare
				+ ", targetPath=" + targetPath + ", encrypted=" + (encryptionInfo != null) + '}';
	}
}
