package com.company.product.services.job.summary.facade.integration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Summary of a tape device a job writes to.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class TapeDeviceStorageSummaryDto extends TapeTargetStorageSummaryDto {

    private String vid;

    /** where the device is (its library or transporter) */
    private String location;

    private long tapeCartridgeCount;

    @Override
    public TapeTargetStorageType.TYPE getType() {
        return TapeTargetStorageType.TYPE.TAPE_DEVICE;
    }
}
