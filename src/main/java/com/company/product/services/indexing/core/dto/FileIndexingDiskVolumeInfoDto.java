package com.company.product.services.indexing.core.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A DTO for the file related details of a disk volume.
 */
@Data
@Accessors(chain = true)
public class FileIndexingDiskVolumeInfoDto {
    private String              uuid;
    private String              driveLabel;
    private String              driveLetter;
    private String              driveUuid;
    /**
     * Starts empty and mutable, so callers can add folders without a null check. The generated
     * setter can still replace it.
     */
    private List<String>        skippedFolders = new ArrayList<>();
}
