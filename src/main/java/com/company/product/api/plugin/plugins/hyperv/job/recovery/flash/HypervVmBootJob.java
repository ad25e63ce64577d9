package com.company.product.api.plugin.plugins.hyperv.job.recovery.flash;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import java.util.Map;

import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Boots a Hyper-V machine directly from a savepoint of its backup (flash boot), or, with destroy
 * set, discards a machine booted that way.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class HypervVmBootJob implements StatefulJob, BackupEncryptionJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	private TransporterHostInfo sourceTransporter;

	private PluginBackupRepository sourceBackupRepository;

	private String backupObjectUuid;

	private String savepointUuid;

	private BackupEncryptionInfo backupEncryptionInfo;

	/** The Hyper-V host the machine is booted on. */
	private String targetHost;

	/** The folder on the target host the machine's files are placed in. */
	private String targetPath;

	/** The booted machine of an earlier run (for a discard), null before the boot. */
	private JobObjectInfo targetVm;

	private String targetVmName;

	/** Where the machine's network adapters go: source adapter identifier to switch id. */
	private Map<String, String> vnicMapping;

	private Boolean powerVmOn;

	private Boolean generateMac;

	private boolean destroy;
}
