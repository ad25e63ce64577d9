package com.company.product.services.job.run.processing.action.jobObject.indexing;

import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;

import java.util.List;

/**
 * Job object run state of a backup whose files are indexed: the uuid of the index made for this
 * backup and the guest's disk volumes to index, as the preparation in the guest found them.
 */
public class FileIndexingState {

    private final String indexUuid;
    private final List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo;

    public FileIndexingState(String indexUuid, List<FileIndexingDiskVolumeInfoDto> diskVolumeInfo) {
        this.indexUuid = indexUuid;
        this.diskVolumeInfo = diskVolumeInfo;
    }

    public String getIndexUuid() {
        return indexUuid;
    }

    public List<FileIndexingDiskVolumeInfoDto> getDiskVolumeInfo() {
        return diskVolumeInfo;
    }
}
