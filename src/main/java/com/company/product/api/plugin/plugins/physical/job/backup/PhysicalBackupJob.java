package com.company.product.api.plugin.plugins.physical.job.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Backs a physical machine up into a repository through the transporter (agent) installed on it: its disks become a
 * new savepoint of the machine's backup object (targetBackupObject, null before the first backup into that
 * repository). The plugin reports the backup object with the new savepoint in its final
 * {@link com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo}.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PhysicalBackupJob implements StatefulJob, BackupEncryptionJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	/** The machine backed up, by its BIOS uuid and name. */
	private JobObjectInfo sourceMachine;

	/** The machine's configuration kept with the savepoint. */
	private byte[] sourceMachineMetadata;

	private List<PboDisk> disks;

	/** The transporter (agent) installed on the machine, which reads its data. */
	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	private PluginBackupRepository targetBackupRepository;

	private JobObjectInfo targetBackupObject;

	private boolean fullBackup;

	private BackupEncryptionInfo backupEncryptionInfo;
}
