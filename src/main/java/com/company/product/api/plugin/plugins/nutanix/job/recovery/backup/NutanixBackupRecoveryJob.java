package com.company.product.api.plugin.plugins.nutanix.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Recovers a Nutanix AHV machine from a savepoint in a repository onto a Nutanix cluster: into the existing machine
 * targetVm, or as a new machine named targetVmName with its disks in the target storage container.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class NutanixBackupRecoveryJob implements StatefulJob, BackupEncryptionJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	private PluginBackupRepository sourceBackupRepository;

	private JobObjectInfo sourceBackupObject;

	private String sourceSavepointIdentifier;

	private BackupEncryptionInfo backupEncryptionInfo;

	/** The Prism address of the cluster the machine is recovered on. */
	private String targetCluster;

	/** The uuid of the storage container the machine's disks are placed in. */
	private String targetStorageContainer;

	private JobObjectInfo targetVm;

	private String targetVmName;

	private Boolean powerVmOn;

	private Boolean generateMac;
}
