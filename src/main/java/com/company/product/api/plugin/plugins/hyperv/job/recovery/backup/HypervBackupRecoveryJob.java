package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Recovers a Hyper-V machine from a savepoint in a repository onto a Hyper-V host: into the existing machine
 * targetVm, or as a new machine named targetVmName.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class HypervBackupRecoveryJob implements StatefulJob, BackupEncryptionJob {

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

	/** The Hyper-V host the machine is recovered on. */
	private String targetHost;

	/** The folder on the target host the machine's files are placed in. */
	private String targetPath;

	private JobObjectInfo targetVm;

	private String targetVmName;

	/** Where the machine's network adapters go: source adapter identifier to switch id. */
	private Map<String, String> vnicMapping;

	private Boolean powerVmOn;

	private Boolean generateMac;
}
