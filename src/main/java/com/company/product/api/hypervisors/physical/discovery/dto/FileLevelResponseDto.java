package com.company.product.api.hypervisors.physical.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Folders under a folder of a physical machine, or whether a folder exists, or the mount point of
 * a volume; errorMessage says why the listing failed.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class FileLevelResponseDto {
    private List<FileLevelItemDto> items;
    private boolean exist;
    private String mountedOn;
    private String errorMessage;
}
