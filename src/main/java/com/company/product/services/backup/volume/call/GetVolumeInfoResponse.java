package com.company.product.services.backup.volume.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Size and layout of the volume of an Amazon EBS repository.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetVolumeInfoResponse {

    /** capacity of the volume, GB */
    private long externalCapacity;
    /** size of one disk of the volume, bytes */
    private Long externalChunkSize;
    /** EBS volume type of its disks */
    private String volumeType;
    /** disks in the volume */
    private int diskCount;
}
