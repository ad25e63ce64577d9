/*
 * Runs three HQL aggregate queries on one Hibernate session and gathers the counts into a single
 * JobWithEnabledOptionInfo. The job-level query counts jobs per enabled option over every Job
 * joined to its JobOptions. The machine-level query counts job objects whose source id starts with
 * 'VM-', leaving out known template VMs. The bandwidth query counts distinct throttling targets.
 * run() maps the first two results onto beans by column alias, copies each bean's own fields into
 * a fresh result through the two merge methods, and stores the bandwidth count with null turned
 * into zero.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.JobWithEnabledOptionInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;

@RequiredArgsConstructor
public final class CollectJobWithEnabledOptionInfo {

    /**
     * Each column uses count(case when ... then 1 end): the case yields null when its condition
     * fails and count skips nulls, so a single pass over Job join JobOptions produces every count.
     * The inner join means a job without a matching JobOptions row is never counted. Aliases must
     * equal JobWithEnabledOptionInfo property names, because aliasToBean sets properties by alias.
     * Example: three backup jobs with keepImmutableCount 0, 2 and 0, where one of the zero jobs
     * has a schedule property with keepImmutableSavepointCount 1, give
     * noOfBackupJobsEnabledImmutability = 2. FLASH_BOOT jobs count toward both malware detection
     * and flash-boot verification.
     */
    public static final String JOB_LEVEL =
        """
            select
                cast(count(case
                    when j.type = :backupType
                     and jopt.backupFromStorageSnapshotMode > 0
                    then 1 end) as int)
                    as noOfBackupJobsEnabledBackupFromStorageSnapshot,

                cast(count(case
                    when j.type = :backupType
                     and (
                         jopt.keepImmutableCount > 0
                         or exists (
                             select 1
                             from JobScheduleProperties props
                             where props.job = j.id
                               and props.keepImmutableSavepointCount > 0
                         )
                     )
                    then 1 end) as int)
                    as noOfBackupJobsEnabledImmutability,

                cast(count(case
                    when j.type = :backupCopyType
                     and (
                         jopt.keepImmutableCount > 0
                         or exists (
                             select 1
                             from JobScheduleProperties props
                             where props.job = j.id
                               and props.keepImmutableSavepointCount > 0
                         )
                     )
                    then 1 end) as int)
                    as noOfBackupCopyJobsEnabledImmutability,

                cast(count(case
                    when j.type in (:recoveryTypes)
                     and jopt.scanType is not null
                    then 1 end) as int)
                    as noOfRecoveryJobsEnabledMalwareDetection,

                cast(count(case
                    when j.type = :backupType
                     and jopt.applicationAwareMode > :appAwareNone
                    then 1 end) as int)
                    as noOfBackupJobsEnabledAppAware,

                cast(count(case
                    when j.type = :replicationType
                     and jopt.applicationAwareMode > :appAwareNone
                    then 1 end) as int)
                    as noOfReplicationJobsEnabledAppAware,

                cast(count(case
                    when j.type = :backupType
                     and jopt.vmVerificationType > :vmVerificationNone
                    then 1 end) as int)
                    as noOfBackupJobsEnabledVmVerification,

                cast(count(case
                    when j.type = :replicationType
                     and jopt.vmVerificationType > :vmVerificationNone
                    then 1 end) as int)
                    as noOfReplicationJobsEnabledVmVerification,

                cast(count(case
                    when j.type = :backupCopyType
                     and jopt.vmVerificationType > :vmVerificationNone
                    then 1 end) as int)
                    as noOfBackupCopyJobsEnabledVmVerification,

                cast(count(case
                    when j.type = :flashBootType
                     and jopt.vmVerificationType > :vmVerificationNone
                    then 1 end) as int)
                    as noOfFlashBootJobsEnabledVmVerification,

                cast(count(case
                    when j.type = :backupType
                     and jopt.encryptionMode > :encryptionNone
                    then 1 end) as int)
                    as noOfBackupJobsEnabledNetworkEncryption,

                cast(count(case
                    when j.type = :replicationType
                     and jopt.encryptionMode > :encryptionNone
                    then 1 end) as int)
                    as noOfReplicationJobsEnabledNetworkEncryption,

                cast(count(case
                    when j.hvType in (:hvTypes)
                     and jopt.differentialTrackingMode in (:dtModes)
                    then 1 end) as int)
                    as noOfJobsEnabledNativeChangeTracking,

                cast(count(case
                    when jopt.exchangeLogTruncationMode > :logTruncationNone
                      or jopt.sqlLogTruncationMode > :logTruncationNone
                    then 1 end) as int)
                    as noOfJobsEnabledLogTruncation,

                cast(count(case
                    when jopt.skipSwapFilesPartitions = :skipSwapEnabled
                    then 1 end) as int)
                    as noOfJobsEnabledExcludeSwapFilesAndPartitions,

                cast(count(case
                    when jopt.skipUnusedBlocks = :skipUnusedEnabled
                    then 1 end) as int)
                    as noOfJobsEnabledExcludeUnusedBlocks,

                cast(count(case
                    when jopt.transporterMode = :transporterSan
                    then 1 end) as int)
                    as noOfJobsRunSan,

                cast(count(case
                    when jopt.transporterMode in (:transporterHotAddModes)
                    then 1 end) as int)
                    as noOfJobsRunHotAdd,

                cast(count(case
                    when jopt.networkAccelerationMode > :networkAccelerationNone
                    then 1 end) as int)
                    as noOfJobsEnabledNetworkAcceleration

            from Job j
            join JobOptions jopt on j.jobOptions = jopt.id
            """;

    /**
     * Counts rows of the joined result, one for each job object whose sourceVid starts with 'VM-',
     * so a machine that appears in two jobs is counted twice. The left join matches a VMware VM
     * when 'VM-' followed by its id equals sourceVid. When no VM matches, vm.isTemplate is null
     * and the row still counts, so only known templates are excluded. Example: a VMWARE job in
     * HYPERVISOR mode with objects VM-1 (template), VM-2 (not a template) and VM-9 (no VM row)
     * adds 2 to noOfMachinesInJobsEnabledNativeChangeTracking.
     */
    public static final String MACHINE_LEVEL =
        """
            select
                cast(count(case
                    when j.hvType in (:hvTypes)
                     and jopt.differentialTrackingMode in (:dtModes)
                     and (vm.isTemplate = false or vm.isTemplate is null)
                    then 1 end) as int)
                    as noOfMachinesInJobsEnabledNativeChangeTracking,

                cast(count(case
                    when (jopt.exchangeLogTruncationMode > :logTruncationNone
                       or jopt.sqlLogTruncationMode > :logTruncationNone)
                     and (vm.isTemplate = false or vm.isTemplate is null)
                    then 1 end) as int)
                    as noOfVmsInJobsEnabledLogTruncation,

                cast(count(case
                    when jopt.skipSwapFilesPartitions = :skipSwapEnabled
                     and (vm.isTemplate = false or vm.isTemplate is null)
                    then 1 end) as int)
                    as noOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions,

                cast(count(case
                    when jopt.skipUnusedBlocks = :skipUnusedEnabled
                     and (vm.isTemplate = false or vm.isTemplate is null)
                    then 1 end) as int)
                    as noOfMachinesInJobsEnabledExcludeUnusedBlocks

            from Job j
            join JobOptions jopt on j.jobOptions = jopt.id
            join JobObject jo on j.id = jo.job
            left join VmwareVirtualMachine vm
                on concat('VM-', vm.id) = jo.sourceVid
            where jo.sourceVid like 'VM-%'
            """;

    /**
     * Counts distinct target ids across the targetVids collections of all throttling rules, so a
     * target named by two rules counts once.
     */
    public static final String BANDWIDTH =
        """
            select cast(count(distinct targetVid) as int)
            from BandwidthThrottlingRule rule
            join rule.targetVids targetVid
            """;

    /**
     * Bound to :hvTypes in both queries, so native change tracking is counted only for jobs on
     * these four hypervisor types, and a change here shifts the job and machine counts together.
     */
    private static final List<CommonConstants.HvType> SUPPORTED_HV_TYPES = List.of(
        CommonConstants.HvType.VMWARE, CommonConstants.HvType.HYPERV,
        CommonConstants.HvType.NUTANIX, CommonConstants.HvType.PROXMOX);

    /**
     * Bound to :dtModes in both queries; only these differential tracking modes count as native
     * change tracking.
     */
    private static final List<JobOptions.DIFFERENTIAL_TRACKING_MODE> NATIVE_CHANGE_TRACKING_MODES = List.of(
        JobOptions.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR,
        JobOptions.DIFFERENTIAL_TRACKING_MODE.PROPRIETARY);

    /**
     * Used for all three queries; the class neither opens nor closes it, so the caller controls
     * its lifecycle and transaction.
     */
    private final Session session;

    /**
     * An aggregate query without GROUP BY returns exactly one row even over empty tables, with
     * each count at 0, so getSingleResult gets one row here. All three queries run before any
     * merging.
     */
    public JobWithEnabledOptionInfo run() {
        var result = new JobWithEnabledOptionInfo();

        // aliasToBean creates a JobWithEnabledOptionInfo and sets a property for each column
        // alias. Both level queries fill different halves of the same bean class, and fields a
        // query does not select stay at their defaults.
        var jobLevel = (JobWithEnabledOptionInfo) createJobLevelQuery(this.session)
            .setResultTransformer(Transformers.aliasToBean(JobWithEnabledOptionInfo.class))
            .getSingleResult();

        var machineLevel = (JobWithEnabledOptionInfo) createMachineLevelQuery(this.session)
            .setResultTransformer(Transformers.aliasToBean(JobWithEnabledOptionInfo.class))
            .getSingleResult();

        // Runs without a transformer, and the Integer cast relies on the cast(... as int) inside
        // BANDWIDTH.
        var bandwidth = (Integer) this.session.createQuery(CollectJobWithEnabledOptionInfo.BANDWIDTH)
            .getSingleResult();

        // Each merge copies only the fields its own query fills, so the two partly filled beans
        // combine without one overwriting the other's counts with defaults.
        mergeJobLevel(result, jobLevel);
        mergeMachineLevel(result, machineLevel);

        // A null result becomes 0 so that the field is always set.
        result.setNoOfJobsEnabledBandwidthThrottling(bandwidth != null ? bandwidth : 0);

        return result;
    }

    /**
     * Binds every named parameter that JOB_LEVEL uses; a parameter left unbound makes the query
     * fail when it runs. Comparisons such as > :appAwareNone count any mode stored above the NONE
     * value. recoveryTypes includes FLASH_BOOT, and transporterHotAddModes includes AUTO, so jobs
     * in AUTO mode count as hot-add.
     */
    private Query createJobLevelQuery(final Session session) {
        return session.createQuery(JOB_LEVEL)
            .setParameter("backupType", Job.TYPE.BACKUP)
            .setParameter("backupCopyType", Job.TYPE.BACKUP_COPY)
            .setParameter("replicationType", Job.TYPE.REPLICATION)
            .setParameter("flashBootType", Job.TYPE.FLASH_BOOT)
            .setParameter("recoveryTypes", List.of(Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT))
            .setParameter("appAwareNone", JobOptions.APP_AWARE_MODE.NONE)
            .setParameter("vmVerificationNone", JobOptions.VM_VERIFICATION_TYPE.NONE)
            .setParameter("encryptionNone", JobOptions.ENCRYPTION_MODE.NONE)
            .setParameter("hvTypes", SUPPORTED_HV_TYPES)
            .setParameter("dtModes", NATIVE_CHANGE_TRACKING_MODES)
            .setParameter("logTruncationNone", JobOptions.LOG_TRUNCATION_MODE.NONE)
            .setParameter("skipSwapEnabled", JobOptions.SKIP_SWAP_FILES_PARTITIONS.ENABLED)
            .setParameter("skipUnusedEnabled", JobOptions.SKIP_UNUSED_BLOCKS.ENABLED)
            .setParameter("transporterSan", JobOptions.TRANSPORTER_MODE.SAN)
            .setParameter("transporterHotAddModes", List.of(JobOptions.TRANSPORTER_MODE.AUTO, JobOptions.TRANSPORTER_MODE.HOT_ADD))
            .setParameter("networkAccelerationNone", JobOptions.NETWORK_ACCELERATION_MODE.NONE);
    }

    /**
     * Binds only the five parameters MACHINE_LEVEL uses, reusing the same lists and constants as
     * the job-level query so both levels judge an option by the same rule.
     */
    private Query createMachineLevelQuery(final Session session) {
        return session.createQuery(MACHINE_LEVEL)
            .setParameter("hvTypes", SUPPORTED_HV_TYPES)
            .setParameter("dtModes", NATIVE_CHANGE_TRACKING_MODES)
            .setParameter("logTruncationNone", JobOptions.LOG_TRUNCATION_MODE.NONE)
            .setParameter("skipSwapEnabled", JobOptions.SKIP_SWAP_FILES_PARTITIONS.ENABLED)
            .setParameter("skipUnusedEnabled", JobOptions.SKIP_UNUSED_BLOCKS.ENABLED);
    }

    /**
     * A null source leaves the target's defaults in place. Copies the nineteen job-level counts; a
     * column added to JOB_LEVEL is lost unless it is also copied here.
     */
    private static void mergeJobLevel(final JobWithEnabledOptionInfo target, final JobWithEnabledOptionInfo source) {
        if (source == null) {
            return;
        }
        target.setNoOfBackupJobsEnabledBackupFromStorageSnapshot(source.getNoOfBackupJobsEnabledBackupFromStorageSnapshot());
        target.setNoOfBackupJobsEnabledImmutability(source.getNoOfBackupJobsEnabledImmutability());
        target.setNoOfBackupCopyJobsEnabledImmutability(source.getNoOfBackupCopyJobsEnabledImmutability());
        target.setNoOfRecoveryJobsEnabledMalwareDetection(source.getNoOfRecoveryJobsEnabledMalwareDetection());
        target.setNoOfBackupJobsEnabledAppAware(source.getNoOfBackupJobsEnabledAppAware());
        target.setNoOfReplicationJobsEnabledAppAware(source.getNoOfReplicationJobsEnabledAppAware());
        target.setNoOfBackupJobsEnabledVmVerification(source.getNoOfBackupJobsEnabledVmVerification());
        target.setNoOfReplicationJobsEnabledVmVerification(source.getNoOfReplicationJobsEnabledVmVerification());
        target.setNoOfBackupCopyJobsEnabledVmVerification(source.getNoOfBackupCopyJobsEnabledVmVerification());
        target.setNoOfFlashBootJobsEnabledVmVerification(source.getNoOfFlashBootJobsEnabledVmVerification());
        target.setNoOfBackupJobsEnabledNetworkEncryption(source.getNoOfBackupJobsEnabledNetworkEncryption());
        target.setNoOfReplicationJobsEnabledNetworkEncryption(source.getNoOfReplicationJobsEnabledNetworkEncryption());
        target.setNoOfJobsEnabledNativeChangeTracking(source.getNoOfJobsEnabledNativeChangeTracking());
        target.setNoOfJobsEnabledLogTruncation(source.getNoOfJobsEnabledLogTruncation());
        target.setNoOfJobsEnabledExcludeSwapFilesAndPartitions(source.getNoOfJobsEnabledExcludeSwapFilesAndPartitions());
        target.setNoOfJobsEnabledExcludeUnusedBlocks(source.getNoOfJobsEnabledExcludeUnusedBlocks());
        target.setNoOfJobsRunSan(source.getNoOfJobsRunSan());
        target.setNoOfJobsRunHotAdd(source.getNoOfJobsRunHotAdd());
        target.setNoOfJobsEnabledNetworkAcceleration(source.getNoOfJobsEnabledNetworkAcceleration());
    }

    /**
     * Copies the four machine-level counts and leaves the job-level fields of the target
     * untouched; a null source changes nothing.
     */
    private static void mergeMachineLevel(final JobWithEnabledOptionInfo target, final JobWithEnabledOptionInfo source) {
        if (source == null) {
            return;
        }
        target.setNoOfMachinesInJobsEnabledNativeChangeTracking(source.getNoOfMachinesInJobsEnabledNativeChangeTracking());
        target.setNoOfVmsInJobsEnabledLogTruncation(source.getNoOfVmsInJobsEnabledLogTruncation());
        target.setNoOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions(source.getNoOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions());
        target.setNoOfMachinesInJobsEnabledExcludeUnusedBlocks(source.getNoOfMachinesInJobsEnabledExcludeUnusedBlocks());
    }
}
