/*
 * @Data bean counting the jobs that use each option, and for some options the machines or VMs in
 * those jobs, with chained setters.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * How many jobs (and machines in them) use each job option.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobWithEnabledOptionInfo {

    /**
     * Every count is a boxed Integer, so null (not gathered) stays distinct from zero; unboxing a
     * null into int arithmetic throws NullPointerException.
     */
    private Integer noOfBackupCopyJobsEnabledImmutability;
    private Integer noOfBackupCopyJobsEnabledVmVerification;
    private Integer noOfBackupJobsEnabledAppAware;
    private Integer noOfBackupJobsEnabledBackupFromStorageSnapshot;
    private Integer noOfBackupJobsEnabledImmutability;
    private Integer noOfBackupJobsEnabledNetworkEncryption;
    private Integer noOfBackupJobsEnabledVmVerification;
    private Integer noOfFlashBootJobsEnabledVmVerification;
    private Integer noOfJobsEnabledBandwidthThrottling;
    private Integer noOfJobsEnabledExcludeSwapFilesAndPartitions;
    private Integer noOfJobsEnabledExcludeUnusedBlocks;
    private Integer noOfJobsEnabledLogTruncation;
    private Integer noOfJobsEnabledNativeChangeTracking;
    private Integer noOfJobsEnabledNetworkAcceleration;
    /**
     * These two count jobs by the way they ran, not by an option that was switched on.
     */
    private Integer noOfJobsRunHotAdd;
    private Integer noOfJobsRunSan;
    /**
     * Machine counts, not job counts: two jobs holding five machines in all would add 2 to the job
     * field and 5 here.
     */
    private Integer noOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions;
    private Integer noOfMachinesInJobsEnabledExcludeUnusedBlocks;
    private Integer noOfMachinesInJobsEnabledNativeChangeTracking;
    private Integer noOfRecoveryJobsEnabledMalwareDetection;
    private Integer noOfReplicationJobsEnabledAppAware;
    private Integer noOfReplicationJobsEnabledNetworkEncryption;
    private Integer noOfReplicationJobsEnabledVmVerification;
    /**
     * Counted in VMs, while the three counts above are counted in machines.
     */
    private Integer noOfVmsInJobsEnabledLogTruncation;
}
