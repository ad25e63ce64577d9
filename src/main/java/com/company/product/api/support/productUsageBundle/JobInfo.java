/*
 * @Data bean of per-platform job counts plus one run statistic per job kind; each setter returns
 * the instance, so the bundle builder can chain them.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Jobs of the usage bundle: counts per platform and job type, with their run statistics.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobInfo {

    /**
     * Every count is an int and reads zero when unset, so zero means both no jobs and not filled.
     */
    private int noOfHyperVBackupJobs;
    private int noOfSocketsInHypervBackupJobs;
    private int noOfVmsInHypervBackupJobs;
    private int noOfHyperVReplicationJobs;
    private int noOfSocketsInHyperVReplicationJobs;
    private int noOfVmsInHyperVReplicationJobs;
    private int noOfOracleBackupJobs;
    /**
     * Each statistic object stays null until set, unlike the int counts above.
     */
    private JobStatisticInfo hypervBackupJobStatisticInfo;
    private JobStatisticInfo hypervFullRecoveryJobStatisticInfo;
    private JobStatisticInfo hypervRecoveryFromTapeJobStatisticInfo;
    private JobStatisticInfo flashBootForHypervJobStatisticInfo;
    private JobStatisticInfo hypervReplicationJobStatisticInfo;
    private JobStatisticInfo oracleBackupJobStatisticInfo;
    private JobStatisticInfo oracleDbFullRecoveryJobStatisticInfo;
}
