package com.company.product.api.plugin.features.job.model.listeners;

import com.company.product.api.plugin.features.job.model.StatefulJob;

/**
 * Lets a job have the product rewrite the metadata of a savepoint it writes.
 */
public interface JobSavepointMetadataListener {

	byte[] updateExpiredDate(String metadata, Long extendedExpiredDate);

	byte[] updateBackupEncryptionInfo(StatefulJob job, String metadata);
}
