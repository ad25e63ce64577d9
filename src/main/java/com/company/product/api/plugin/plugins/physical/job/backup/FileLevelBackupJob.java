package com.company.product.api.plugin.plugins.physical.job.backup;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Backs the chosen files and folders of a physical machine up into a repository through the transporter (agent)
 * installed on it, instead of its disks: they become a new savepoint of the machine's file-level backup object
 * (targetBackupObject, null before the first backup into that repository). The plugin reports the backup object with
 * the new savepoint in its final {@link com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo}.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Accessors(chain = true)
@NoArgsConstructor
public class FileLevelBackupJob extends PhysicalBackupJob {

	/** The paths of the files and folders backed up, as the machine names them. */
	private List<String> paths;
}
