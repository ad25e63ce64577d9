package com.company.product.api.services.globalsearch.dto.filesystem;


import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The details of a file found in the file index: the recovery point, backup and job it belongs to, and the storage (repository or tape device) that keeps it.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class FileSystemInfoDetailDto {

    private Long jobId;
    private String jobName;
    private Long backupObjectId;
    private String backupObjectName;
    private Long savepointId;
    private String hvType;
    private String targetStorageVid;
    private String backupRepositoryName;
    private boolean backupRepositoryAccessible;
    private boolean backupRepositoryAttached;
}
