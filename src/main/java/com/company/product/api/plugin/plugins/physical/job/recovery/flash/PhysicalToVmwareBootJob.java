/*
 * Job model for a flash boot of a physical machine backup on VMware, and for discarding that boot
 * when destroy is set. The backup object and the savepoint are named by uuid strings rather than
 * by JobObjectInfo. It declares no methods: Lombok supplies the accessors, setters return the job
 * for chaining, and whatever StatefulJob and BackupEncryptionJob require is met by those accessors
 * or by the interfaces' defaults.
 */
package com.company.product.api.plugin.plugins.physical.job.recovery.flash;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Boots a physical machine backup as a VMware machine (flash boot), or discards it.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PhysicalToVmwareBootJob implements StatefulJob, BackupEncryptionJob {

	private String name;

	private String initialAnnotation;

	private String uuid;

	private DateTime jobStartDate;

	private String formattedJobStartDate;

	private byte[] customState;

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	private TargetHostInfo targetHostInfo;

	private JobObjectInfo targetVm;

	private String targetVmName;

	private Boolean powerVmOn;

	private Boolean generateMac;

	private BackupEncryptionInfo backupEncryptionInfo;

	private String backupObjectUuid;

	private String savepointUuid;

	/**
	 * Primitive, so it is false until set; Lombok's getter is isDestroy.
	 */
	private boolean destroy;

	private TransporterHostInfo proxyTransporter;

	/**
	 * Holds one of the JobConstants.RECOVERY_TYPE constants, or null until set.
	 */
	private JobConstants.RECOVERY_TYPE recoveryType;

	private PluginBackupRepository sourceBackupRepository;

	/**
	 * Boxed, so it stays null until set.
	 */
	private Integer numberOfCpus;

	private Integer numberOfCores;

	private Long memorySize;

	private BackupRecoveryMappingInfo mappingInfo;
}
