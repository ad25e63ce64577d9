/*
 * Settings for booting a machine straight from a savepoint, or for discarding such a machine when
 * destroy is true. The source is named by backup object and savepoint uuids within
 * sourceBackupRepository. The target side, mapping and encryption fields match the recovery jobs.
 * A third transporter field carries a proxy.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.flash;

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
 * Boots (flash boot) a VMware machine straight from a savepoint, or discards such a machine.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class VmBootJobImpl implements StatefulJob, BackupEncryptionJob {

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

	private TargetHostInfo targetHostInfo;

	private JobObjectInfo targetVm;

	private String targetVmName;

	/**
	 * Boxed, so null is possible besides true and false.
	 */
	private Boolean powerVmOn;

	private Boolean generateMac;

	private BackupEncryptionInfo backupEncryptionInfo;

	/**
	 * Uuids here, not the JobObjectInfo and identifier pair the repository recovery job uses.
	 */
	private String backupObjectUuid;

	private String savepointUuid;

	/**
	 * False after the no-argument constructor, so the discard case must be set explicitly.
	 */
	private boolean destroy;

	/**
	 * A third transporter next to source and target.
	 */
	private TransporterHostInfo proxyTransporter;

	private JobConstants.RECOVERY_TYPE recoveryType;

	private PluginBackupRepository sourceBackupRepository;

	/**
	 * Config file datastore, folder, and disk and network adapter maps for the booted machine.
	 */
	private BackupRecoveryMappingInfo mappingInfo;
}
