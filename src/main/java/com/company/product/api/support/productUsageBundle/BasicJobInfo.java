package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * One job of a job statistic: its type, platform, number of source objects and whether it runs on a schedule.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class BasicJobInfo {

    private String jobType;
    private String hvType;
    private int noOfJobObjects;
    private boolean scheduled;
}
