/*
 * Flat @Data bean of job counts per repository kind, with equality over all fields and chained
 * setters.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * How many backup and backup copy jobs write to each kind of repository.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobToDestinationInfo {

    /**
     * Backup job counts; each is an int, so zero means both none and unset.
     */
    private int noOfBackupToAmazonS3Jobs;
    private int noOfBackupToAzureJobs;
    private int noOfBackupToBackblazeJobs;
    private int noOfBackupToDeduplicationJobs;
    private int noOfBackupToS3CompatibleJobs;
    private int noOfBackupToWasabiJobs;
    /**
     * Backup copy job counts; tape appears only in this group, and deduplication only among the
     * backup counts.
     */
    private int noOfBackupCopyToAmazonS3Jobs;
    private int noOfBackupCopyToAzureJobs;
    private int noOfBackupCopyToBackblazeJobs;
    private int noOfBackupCopyToS3CompatibleJobs;
    private int noOfBackupCopyToTapeJobs;
    private int noOfBackupCopyToWasabiJobs;
}
