/*
 * Request pairing a backup repository with optional S3 settings: upload chunk size in MB, download
 * chunk size in KB, minimum retry delay in seconds, maximum retry count and CA certificate use.
 * The boxed types let each setting stay null.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateRepositoryAttributeRequest {
    private BackupRepository backupRepository;
    private Integer s3UploadChunkSizeInMb;
    private Integer s3DownloadChunkSizeInKb;
    private Integer s3MinRetryDelayInSecond;
    private Integer s3MaxRetryCount;
    private Boolean s3UseCaCertificate;
}
