package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Run statistics of site recovery actions of one kind.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SiteRecoveryActionStatisticInfo {

    private String jobType;
    private String hvType;
    private Integer noOfActions;
    private Integer noOfSuccessfulActionRuns;
    private Integer noOfFailedActionRuns;
}
