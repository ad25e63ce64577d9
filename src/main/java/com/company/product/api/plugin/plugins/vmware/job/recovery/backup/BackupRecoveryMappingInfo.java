package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import java.util.Map;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Where the parts of a recovered VMware machine go: config file datastore, folder, disk and network mappings.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class BackupRecoveryMappingInfo {

	private String configFileStorageMorId;

	private String folderMorId;

	private Map<String, String> vdiskMapping;

	private Map<String, String> vnicMapping;

	public BackupRecoveryMappingInfo(final String configFileStorageMorId, final String folderMorId, final Map<String, String> vdiskMapping, final Map<String, String> vnicMapping) {
		this.configFileStorageMorId = configFileStorageMorId;
		this.folderMorId = folderMorId;
		this.vdiskMapping = vdiskMapping;
		this.vnicMapping = vnicMapping;
	}
}
