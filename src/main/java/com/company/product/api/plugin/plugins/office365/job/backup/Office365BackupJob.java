package com.company.product.api.plugin.plugins.office365.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Backs one Microsoft 365 item (a mailbox, OneDrive, SharePoint site or team) of a tenant up into a repository, read
 * through Microsoft Graph with the tenant's application. The service has no block tracking: what changed since the
 * last run is found from the delta state the plugin keeps in the custom state (PROPRIETARY tracking); with
 * resetDifferentialState set that state is dropped and the item is read in full. The plugin reports the backup
 * object with the new savepoint ({@code BackupFinishedJobStateInfo}).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class Office365BackupJob implements StatefulJob, BackupEncryptionJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	/** The tenant (directory) id and the application the plugin signs in with. */
	private String tenantId;

	private String clientId;

	/** The item: its Graph id (guid) and name. */
	private JobObjectInfo sourceItem;

	/** What the item is: MAILBOX, ONEDRIVE, SHAREPOINT or TEAM. */
	private String sourceItemType;

	/** The item's size as the discovery last saw it, in bytes (null when unknown). */
	private Long sourceItemSize;

	private PluginBackupRepository targetBackupRepository;

	/** The item's backup object of earlier runs in the target repository, null before the first one. */
	private JobObjectInfo targetBackupObject;

	private boolean fullBackup;

	private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;

	private boolean resetDifferentialState;

	private BackupEncryptionInfo backupEncryptionInfo;

	/** The job's choices of the mailbox's item kinds to back up (as the job's options name them); null backs the kind up. */
	private Boolean backupEmailMessages;

	private Boolean backupCalendarEvents;

	private Boolean backupContacts;

	private Boolean backupOneNotes;
}
