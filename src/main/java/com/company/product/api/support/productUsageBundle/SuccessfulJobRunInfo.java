package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A successful job run: job and platform type, objects, data size (GB) and duration.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SuccessfulJobRunInfo {

    private String jobType;
    private String hvType;
    private Integer noOfJobObjects;
    private double backupDataSizeTotal;
    private Long jobRunDurationInMilliseconds;
}
