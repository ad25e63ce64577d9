package com.company.product.api.support.productUsageBundle;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A failed job run: job and platform type, objects, data size (GB), duration and its errors.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class FailedJobRunInfo {

    private String jobType;
    private String hvType;
    private int noOfJobObjects;
    private double backupDataSizeTotal;
    private long jobRunDurationInMilliseconds;
    private List<JobRunErrorInfo> jobRunErrors = new ArrayList<>();
}
