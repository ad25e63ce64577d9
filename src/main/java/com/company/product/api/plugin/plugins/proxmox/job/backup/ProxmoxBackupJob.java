package com.company.product.api.plugin.plugins.proxmox.job.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Backs a Proxmox VE machine (sourceVm: its VM id and name on sourceNode) up into a repository, full or incremental,
 * with the savepoint metadata the job gives.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ProxmoxBackupJob implements StatefulJob, BackupEncryptionJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	/** How to reach the Proxmox VE server the machine runs on. */
	private ProxmoxHypervisorHostInfo sourceHostInfo;

	/** The node (its API name) the machine runs on. */
	private String sourceNode;

	private JobObjectInfo sourceVm;

	private ProxmoxMetadata sourceVmMetadata;

	private List<PboDisk> disks;

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	private PluginBackupRepository targetBackupRepository;

	private JobObjectInfo targetBackupObject;

	private boolean fullBackup;

	private BackupEncryptionInfo backupEncryptionInfo;
}
