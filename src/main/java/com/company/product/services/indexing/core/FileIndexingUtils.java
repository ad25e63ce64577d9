package com.company.product.services.indexing.core;

import java.io.File;

/**
 * Where file index archives live: one folder per repository (by uuid) under the file indexing
 * folder, one sub-folder per backup object (by uuid), and one zip archive per indexed recovery
 * point named by its index uuid.
 */
public final class FileIndexingUtils {

    private static final String ARCHIVE_EXTENSION = ".zip";

    private FileIndexingUtils() {
    }

    public static File getDataFolderForBackupRepository(File fileIndexingFolder, String backupRepositoryUuid) {
        return new File(fileIndexingFolder, backupRepositoryUuid);
    }

    public static File getDataFolderForBackupObject(File fileIndexingFolder, String backupRepositoryUuid, String backupObjectUuid) {
        return new File(getDataFolderForBackupRepository(fileIndexingFolder, backupRepositoryUuid), backupObjectUuid);
    }

    public static File generateFileIndexingIndexArchiveFile(File indexDir, String indexUuid) {
        return new File(indexDir, indexUuid + ARCHIVE_EXTENSION);
    }
}
