package com.company.product.api.hypervisors.physical.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A folder (or a Windows drive, with its drive id) on a physical machine.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class FileLevelItemDto {
    private String folderName;
    private String driveId;
    private String modifiedDate;
    private String modifiedTime;
}
