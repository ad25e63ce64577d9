package com.company.product.api.plugin.plugins.vmware.job.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Backs a VMware machine up into a repository: the disks listed (all the machine's disks the job object does not
 * skip) become a new savepoint of the machine's backup object (targetBackupObject, null before the first backup into
 * that repository), full or incremental as the backup mode step chose. The plugin reports the backup object with the
 * new savepoint in its final {@link com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo}.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class BackupJobImpl implements StatefulJob, BackupEncryptionJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	private VmwareHypervisorHostInfo sourceHostInfo;

	private JobObjectInfo sourceVm;

	/** Serialized {@link VmMetadata} kept with the savepoint. */
	private byte[] sourceVmMetadata;

	private List<PboDisk> disks;

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	private PluginBackupRepository targetBackupRepository;

	private JobObjectInfo targetBackupObject;

	private boolean fullBackup;

	private BackupEncryptionInfo backupEncryptionInfo;
}
