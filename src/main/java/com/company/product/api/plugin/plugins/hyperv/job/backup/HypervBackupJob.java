package com.company.product.api.plugin.plugins.hyperv.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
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
 * Backs a Hyper-V machine up into a repository: its disks become a new savepoint of the machine's backup object
 * (targetBackupObject, null before the first backup into that repository). The plugin reports the backup object with
 * the new savepoint in its final {@link com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo}.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class HypervBackupJob implements StatefulJob, BackupEncryptionJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	/** The Hyper-V host the source machine runs on. */
	private String sourceHost;

	private JobObjectInfo sourceVm;

	/** Serialized {@link HypervMetadata} kept with the savepoint. */
	private byte[] sourceVmMetadata;

	private List<PboDisk> disks;

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	private PluginBackupRepository targetBackupRepository;

	private JobObjectInfo targetBackupObject;

	private boolean fullBackup;

	private BackupEncryptionInfo backupEncryptionInfo;

	private boolean skipSwap;

	private JobConstants.DIFF_TRACKING_MODE differentialTrackingMode;

	private JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction;

	private boolean resetDifferentialTracking;

	private boolean appAware;

	private boolean appAwareIgnoreErrors;
}
