package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Recovers a Proxmox VE machine from a savepoint on a tape cartridge onto a node of a Proxmox VE server: into the
 * existing machine targetVm (its VM id), or as a new machine named targetVmName on targetNode, its disks on
 * targetStorage. A savepoint chain is read one savepoint a call; the machine made by the first call is kept in the
 * custom state and completed by the following ones.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ProxmoxTapeBackupRecoveryJob implements StatefulJob, BackupEncryptionJob {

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

	/** How to reach the Proxmox VE server the machine is recovered on. */
	private ProxmoxHypervisorHostInfo targetHostInfo;

	/** The node (its API name) the machine is made on. */
	private String targetNode;

	/** The storage the machine's disks are placed in; null for the node's default. */
	private String targetStorage;

	/** The resource pool (its pool id) a new machine is put in; null for none. */
	private String targetPool;

	private JobObjectInfo targetVm;

	private String targetVmName;

	private Boolean powerVmOn;

	private Boolean generateMac;

	private Long bandwidthLimit;
}
