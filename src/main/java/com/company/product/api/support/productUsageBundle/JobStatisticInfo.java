package com.company.product.api.support.productUsageBundle;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Run statistics of the jobs of one job type and platform: recovery points by kind, successful and failed runs.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobStatisticInfo {

    private String jobType;
    private String hvType;
    private Integer noOfIncrementalRps;
    private Integer noOfFullSyntheticRps;
    private Integer noOfFullActiveRps;
    private Integer noOfSuccessfulJobRuns;
    private Integer noOfFailedJobRuns;
    private List<BasicJobInfo> basicJobInfos = new ArrayList<>();
}
