/*
 * Pairs one disk volume's details with the CSV file of its index. The volume is fixed at
 * construction, while the CSV file stays null until setCsvFile is called.
 */
package com.company.product.services.indexing.core.dto;

import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;

import java.io.File;

import lombok.Data;

/**
 * Holds a disk volume together with the CSV file of its index.
 */
@Data
public class FileIndexingVolumeIndex {

    private FileIndexingDiskVolumeInfoDto diskVolume;
    private File csvFile;

    public FileIndexingVolumeIndex(FileIndexingDiskVolumeInfoDto dto) {
        this.diskVolume = dto;
    }

    public String getUuid() {
        return diskVolume.getUuid();
    }

    public FileIndexingDiskVolumeInfoDto getDiskVolume() {
        return diskVolume;
    }

    public File getCsvFile() {
        return csvFile;
    }

    public void setCsvFile(File csvFile) {
        this.csvFile = csvFile;
    }

    /**
     * Builds the task from this volume's uuid and skipped folders, and uses the drive label rather
     * than the drive letter as the task's path.
     */
    public FileIndexingTask createFileIndexingTask() {
        String path = diskVolume.getDriveLabel();
        return new FileIndexingTask(diskVolume.getUuid(), path, diskVolume.getSkippedFolders());
    }
}
