package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import java.util.List;
import java.util.Map;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Where the parts of a recovered physical machine go on VMware: config file datastore, folder, disks and networks.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class BackupRecoveryMappingInfo {

	private String configFileStorageMorId;

	private String folderMorId;

	private List<DiskMappingInfo> diskMapping;

	private Map<String, String> vnicMapping;

	public BackupRecoveryMappingInfo(final String configFileStorageMorId, final String folderMorId, final List<DiskMappingInfo> diskMapping, final Map<String, String> vnicMapping) {
		this.configFileStorageMorId = configFileStorageMorId;
		this.folderMorId = folderMorId;
		this.diskMapping = diskMapping;
		this.vnicMapping = vnicMapping;
	}
}
