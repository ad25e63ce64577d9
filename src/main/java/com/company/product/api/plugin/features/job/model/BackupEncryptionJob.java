package com.company.product.api.plugin.features.job.model;


/**
 * A job that reads or writes encrypted backups.
 */
public interface BackupEncryptionJob extends Job {

	BackupEncryptionInfo getBackupEncryptionInfo();
}
