package com.company.product.api.services.globalsearch.dto.repository;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A found backup repository: where it is and through which transporter, its space (bytes) and its data reduction.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class BackupRepositoryInfoDto {

    private String type;
    private String path;
    private String bucketName;
    private String container;
    private String transporterName;
    private Long transporterId;
    private long size;
    private long allocated;
    private long free;
    private long consumed;
    private Long logicalSize;
    private Boolean attached;
    private ApiConstants.COMPRESSION compression;
    private Boolean deduplication;
    private int compressionRatio;
    private int deduplicationRatio;
}
