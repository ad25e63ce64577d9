/*
 * Bundles the inputs for downloading one self-backup savepoint from a repository into a local
 * file, with a listener for progress; chained setters return the request itself.
 */
package com.company.product.services.backup.discovery.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DownloadSelfBackupRequest {
	private BackupRepository backupRepository;
	private String backupUuid;
	private String savepointUuid;
	private File targetFile;
	private ProgressListener progressListener;
}
