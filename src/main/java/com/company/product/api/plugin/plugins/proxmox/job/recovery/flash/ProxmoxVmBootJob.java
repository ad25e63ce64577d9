package com.company.product.api.plugin.plugins.proxmox.job.recovery.flash;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Boots a Proxmox VE machine straight from a savepoint in a repository (flash boot) on a node of a Proxmox VE
 * server, or with destroy set, removes the machine booted earlier (targetVm, its VM id).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ProxmoxVmBootJob implements StatefulJob, BackupEncryptionJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	private TransporterHostInfo sourceTransporter;

	private PluginBackupRepository sourceBackupRepository;

	private String backupObjectUuid;

	private String savepointUuid;

	private BackupEncryptionInfo backupEncryptionInfo;

	/** How to reach the Proxmox VE server the machine is booted on. */
	private ProxmoxHypervisorHostInfo targetHostInfo;

	/** The node (its API name) the machine is booted on. */
	private String targetNode;

	/** The resource pool (its pool id) the machine is put in; null for none. */
	private String targetPool;

	/** The booted machine of an earlier run (for a discard), null before the boot. */
	private JobObjectInfo targetVm;

	private String targetVmName;

	private Boolean powerVmOn;

	private Boolean generateMac;

	private boolean destroy;
}
