package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Recovers a Hyper-V machine from a savepoint on a tape cartridge onto a Hyper-V host: into the existing machine
 * targetVm, or as a new machine named targetVmName. A savepoint chain is read one savepoint a call; the machine
 * made by the first call is kept in the custom state and completed by the following ones.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class HypervTapeBackupRecoveryJob implements StatefulJob, BackupEncryptionJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	/** The cartridge the savepoint is read from. */
	private PluginBackupDataStorage sourceBackupDataStorage;

	private JobObjectInfo sourceBackupObject;

	private String sourceSavepointIdentifier;

	private String internalSourceIdentifier;

	private BackupEncryptionInfo backupEncryptionInfo;

	private boolean singleRecoveryPoint;

	private boolean lastRecoveryPoint;

	private boolean nextSavepoint;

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

	private Long bandwidthLimit;
}
