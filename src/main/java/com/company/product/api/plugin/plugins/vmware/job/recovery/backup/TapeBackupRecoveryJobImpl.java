/*
 * Settings for one recovery from a tape savepoint. Most fields match the repository recovery job.
 * Here the source is a backup data storage plus tape-specific recovery point flags and an internal
 * source identifier, in place of a repository, and there are no multi-channel settings. All fields
 * are plain Lombok properties with chaining setters.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Recovers a VMware machine from a savepoint on tape.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TapeBackupRecoveryJobImpl implements StatefulJob, BackupEncryptionJob {

	private String name;

	private String initialAnnotation;

	private String uuid;

	private DateTime jobStartDate;

	private String formattedJobStartDate;

	/**
	 * Opaque bytes that this class never reads.
	 */
	private byte[] customState;

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	/**
	 * Host, cluster, pool, folder and datastore ids on the target, plus the optional lock.
	 */
	private TargetHostInfo targetHostInfo;

	private JobObjectInfo targetVm;

	private String targetVmName;

	/**
	 * Boxed, so null is possible in addition to true and false.
	 */
	private Boolean powerVmOn;

	private Boolean generateMac;

	private BackupEncryptionInfo backupEncryptionInfo;

	/**
	 * Zero until set.
	 */
	private int disksToProcess;

	private JobObjectInfo sourceBackupObject;

	/**
	 * Picks one savepoint inside sourceBackupObject.
	 */
	private String sourceSavepointIdentifier;

	private boolean sourceVmTemplate;

	private boolean convertToThinDisk;

	private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;

	private JobConstants.TRANSPORT_MODE transporterMode;

	private boolean encryptData;

	/**
	 * Null when no limit was set.
	 */
	private Long bandwidthLimit;

	private boolean profilingEnabled;

	/**
	 * Stands where the repository recovery job has its source repository.
	 */
	private PluginBackupDataStorage sourceBackupDataStorage;

	/**
	 * These three recovery point flags are all false after the no-argument constructor until set.
	 */
	private boolean singleRecoveryPoint;

	private boolean lastRecoveryPoint;

	/**
	 * A second identifier for the source, kept apart from sourceSavepointIdentifier.
	 */
	private String internalSourceIdentifier;

	private boolean nextSavepoint;

	private JobConstants.RECOVERY_TYPE recoveryType;

	/**
	 * Config file datastore, folder, and per-disk and per-adapter maps for the recovered machine.
	 */
	private BackupRecoveryMappingInfo mappingInfo;
}
