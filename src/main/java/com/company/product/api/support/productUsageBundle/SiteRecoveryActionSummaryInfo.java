package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The machines in site recovery actions of one kind.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SiteRecoveryActionSummaryInfo {

    private String jobType;
    private String hvType;
    private Integer noOfVmsInAction;
    private Integer noOfInstancesInAction;
}
