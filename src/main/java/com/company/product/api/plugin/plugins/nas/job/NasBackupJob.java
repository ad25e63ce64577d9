package com.company.product.api.plugin.plugins.nas.job;

import com.company.product.api.plugin.plugins.physical.job.backup.FileLevelBackupJob;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Backs the folders of a NAS file share up through the transporter assigned to the share, as a file-level backup: the
 * source machine is the share (its path as identifier), the paths its folders relative to its root (none: the whole
 * share), less the excluded paths.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Accessors(chain = true)
@NoArgsConstructor
public class NasBackupJob extends FileLevelBackupJob {

	/** Files and folders left out, relative to the share's root; a name may hold * and ? wildcards. */
	private List<String> excludedPaths;
}
