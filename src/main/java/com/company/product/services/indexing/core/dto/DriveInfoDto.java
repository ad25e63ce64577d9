package com.company.product.services.indexing.core.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Tiny struct containing info's about a logical drive.
 */
@Data
@Accessors(chain = true)
public class DriveInfoDto {
    /**
     * Both fields start null, and nothing in this class fills or checks them.
     */
    private String driveUuid;
    private String mountPoint;
}
