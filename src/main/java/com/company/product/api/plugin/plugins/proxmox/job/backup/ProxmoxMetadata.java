/*
 * Plain data holder with Lombok accessors and chained setters that groups the job that made a
 * savepoint, its retention and protection settings, its encryption settings and a template flag.
 */
package com.company.product.api.plugin.plugins.proxmox.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Metadata kept with the savepoints of a Proxmox machine.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ProxmoxMetadata {

	private String jobUuid;

	private String jobName;

	private String jobScheduleName;

	private DateTime expired;

	/**
	 * Boxed, so it can be null besides true or false.
	 */
	private Boolean useJobRetention;

	private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;

	private BackupEncryptionInfo backupEncryptionInfo;

	private boolean vmTemplate;
}
