/*
 * Tape media pool kind of tape target storage summary: it holds the pool's vid and cartridge
 * count, and its type is always TAPE_MEDIA_POOL.
 */
package com.company.product.services.job.summary.facade.integration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Summary of a tape media pool a job writes to.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class TapeMediaPoolStorageSummaryDto extends TapeTargetStorageSummaryDto {

    private String vid;

    private long tapeCartridgeCount;

    @Override
    public TapeTargetStorageType.TYPE getType() {
        return TapeTargetStorageType.TYPE.TAPE_MEDIA_POOL;
    }
}
