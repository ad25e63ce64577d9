/*
 * Describes one savepoint copy between two storages, with source and target transporters, objects
 * and savepoint ids. It keeps its custom state across runs and exposes its encryption info through
 * Lombok getters that satisfy both job interfaces.
 */
package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Copies one savepoint between two backup data storages (repository or tape).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class BackupCopyJob implements StatefulJob, BackupEncryptionJob {

	/**
	 * name and uuid back Job's getName and getUuid through Lombok getters.
	 */
	private String name;

	private String uuid;

	private DateTime jobStartDate;

	/**
	 * Returned by getCustomState and replaced by the chained setCustomState that StatefulJob
	 * declares.
	 */
	private byte[] customState;

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	private PluginBackupDataStorage sourceBackupDataStorage;

	private PluginBackupDataStorage targetBackupDataStorage;

	private JobObjectInfo sourceBackupObject;

	private JobObjectInfo targetBackupObject;

	private String sourceSavepointIdentifier;

	private byte[] sourceSavepointMetadata;

	private String previousTargetSavepointIdentifier;

	private boolean fullBackup;

	/**
	 * Boxed, so null is a possible value distinct from zero.
	 */
	private Long bandwidthLimit;

	/** The encryption the copy reads its source with, or writes the copy with. */
	private BackupEncryptionInfo backupEncryptionInfo;
}
