/*
 * JPA entity mapped to the JobOptions table that holds the option settings of one job as columns,
 * nested enums, string collections and links to transporter hosts, a transporter pool and a
 * retention record. Hibernate reads and writes the fields directly because access is FIELD, and it
 * keeps loaded instances in its second-level cache with read-write concurrency. No enum field
 * carries @Enumerated, so each nested enum is stored by ordinal. Most setters return the instance
 * so calls can be chained, and most getters return the field as stored. A few methods derive
 * values: null-safe boolean readers, a day-of-month lookup that turns 0 into the length of the
 * current month, and hasEditChanges, which compares the configured savepoint counts and tracking
 * mode with their Current counterparts.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.YearMonth;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Represents entity to describe additional options for job.
 */
@Entity
 @Table(name = "JobOptions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobOptions implements Identifiable {
    /**
     * Describes type of transporter involved in process.
     */
    public enum TRANSPORTER_TYPE {
        /**
         * Automatic selection of all transporters, single transporter from pool will be choosed if present, also it will be this way in case
         * of multiple targets.
         */
        AUTO,
        /**
         * All available transporters.
         */
        ALL,
        /**
         * Selected transporter.
         */
        CUSTOM
    }


    /**
     * Describes transporter mode options.
     */
    public enum TRANSPORTER_MODE {
        /**
         * Transport mode is chosen automatically based on the following priorities:
         * <ol>
         * <li>Hot Add (if possible)
         * <li>SAN (if possible)
         * <li>LAN
         * </ol>
         */
        AUTO,
        /**
         * Direct storage access (SAN).
         */
        SAN,
        /**
         * Network (LAN).
         */
        LAN,
        /**
         * Hot Add.
         */
        HOT_ADD
    }

    /**
     * Describes log truncation options.
     */
    public enum LOG_TRUNCATION_MODE {
        /** No. */
        NONE,
        /** Yes. */
        ALWAYS,
        /** Truncate logs only if backup is successful. */
        JOB_SUCCESS
    }

    public enum USE_INSTALLED_VM_AGENTS {
        DISABLED, ENABLED
    }
    /**
     * Held in applicationAwareMode, whose column is declared non-nullable. NONE is ordinal 0,
     * VSS_IGNORE_ERRORS is 1 and VSS_FAIL_ON_ERRORS is 2, and those integers are what the table
     * holds.
     */
    public enum APP_AWARE_MODE {
        NONE, VSS_IGNORE_ERRORS, VSS_FAIL_ON_ERRORS
    }

    /**
     * Kept in its own column, apart from APP_AWARE_MODE. Nothing in this class ties the two
     * together, so any check that they are consistent has to happen in the code that sets them.
     */
    public enum APP_AWARE_AGENT_MODE {
        DISABLED, ENABLED
    }

    /**
     * Differential tracking modes.
     */
    public enum DIFFERENTIAL_TRACKING_MODE {
        /**
         * Solely utilize the native filesystem ability to navigate through data blocks that have been altered since its last backup.
         */
        NONE,
        /**
         * Give priority to utilizing the native filesystem's change block tracking (if accessible), alongside proprietary tracking
         * via the data service. This approach ensures the inclusion of all filesystem blocks and evades incomplete synchronization.
         */
        HYPERVISOR,
        /**
         * Regardless of the availability of native filesystem change block tracking (CBT), the data service is consistently employed to
         * monitor and retrieve alterations within the data since the preceding backup.
         */
        DOUBLE_CHECK,
        /**
         * Utilize a proprietary data service to monitor and access modifications within the data since the earlier backup.
         */
        PROPRIETARY
    }

    /**
     * Stored in differentialTrackingFallbackMode. Its PROPRIETARY constant belongs to a different
     * type from DIFFERENTIAL_TRACKING_MODE.PROPRIETARY, so the two never compare equal even though
     * the names match.
     */
    public enum DIFFERENTIAL_TRACKING_FALLBACK_MODE {
        /** Do nothing on failed differential tracking request. */
        NONE,
        /** Try to reset Hyper-V CBT (no effect in case of NONE differential tracking mode). */
        RESET_HYPERVISOR,
        /** Take a new savepoint for current virtual machine. */
        PROPRIETARY
    }

    /**
     * Stored in differentialTrackingFallbackBehavior, which two getter and setter pairs expose
     * under different names. Ordinals run from NONE at 0 to LAST_RETRY at 3.
     */
    public enum DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR {
        /** Stop backup on failed differential tracking request. */
        NONE,
        /** Ignore failed differential tracking request, take full backup in rebuild mode, subsequent differential backups will use its result as base. */
        IMMEDIATE,
        /** Ignore failed differential tracking request and take full backup in rebuild mode. This backup will not be used as base. */
        NEXT_RETRY,
        /** Stop backup on failed differential tracking request if this is the last retry. */
        LAST_RETRY
    }


    /**
     * Describes snapshot retention rule on VM.
     */
    public enum SAVEPOINT_RETENTION_MODE {
        /**
         * Backup job run will try to keep VM snapshots accordingly with {@link #keepDayCount}, {@link #keepWeekCount},
         * {@link #keepMonthCount}, {@link #keepYearCount} and {@link #keepImmutableCount} settings but can leave more than specified amount
         * of snapshots for backup optimization purposes ({@link #keepDayCountCurrent}, {@link #keepWeekCountCurrent}, {@link #keepMonthCountCurrent},
         * {@link #keepYearCountCurrent} and {@link #keepImmutableCountCurrent} store such values).
         */
        RULESET,
        /**
         * Backup job wil try to keep VM snapshots accordingly with {@link #maxSavepointCount} setting and will try to keep only this amount
         * of snapshots, but more snapshots is possible for backup optimization purposes ({@link #maxSavepointCountCurrent} store such value).
         */
        EXACT,
        /** Keep VM snapshots forever. */
        FOREVER
    }

    /**
     * Describes type of thin disk mode.
     */
    public enum THIN_DISK_MODE {
        /** Make AWS automatically decide if it will be thin or thick disk. */
        AUTO,
        /** Force AWS to use thin disk. */
        FORCE_THIN
    }

    /**
     * Describes type of EBS volume mode.
     */
    public enum EBS_VOLUME_MODE {
        /** Make AWS automatically decide if it will be SSD or magnetic disk. */
        AUTO,
        /** Force AWS to use magnetic disk. */
        FORCE_MAGNETIC
    }

    /** 
     * Backup job advanced settings -> storage tab: Use this drop-down list to specify the storage volume type for temporary volumes such
     * as EBS volumes attached to the backup infrastructure appliance. Since the temporary volumes are short-lived, their configuration may
     * affect the costs of data protection operations in Amazon VPC.
     */
    public enum TEMPORARY_VOLUME_TYPE {
        /** Default EBS magnetic hard disk drive. */
        MAGNETIC,
        /** General Purpose SSD: Balanced price and performance for a wide variety of operations. */
        GENERAL_PURPOSE2_SSD,
        /** General Purpose SSD: The new general purpose volume type, gp3, delivers predictable performance of AWS for 
         * more generic workloads. */
        GENERAL_PURPOSE3_SSD
    }

    /**
     * Two-value mode kept in encryptionMode, a non-nullable column. It is a separate type and
     * field from BACKUP_ENCRYPTION and backupEncryptionMode, and no method here links the two.
     */
    public enum ENCRYPTION_MODE {
        NONE, NORMAL
    }

    /**
     * Network acceleration modes.
     */
    public enum NETWORK_ACCELERATION_MODE {
        /**
         * As the first constant it is ordinal 0, so a zero in the NetworkAccelerationMode column
         * reads back as NONE.
         */
        NONE,
        /** Compression algorithm is chosen automatically. */
        AUTO,
        /** Fast compression. */
        FAST,
        /** Medium compression. */
        MEDIUM,
        /** Best compression ratio. */
        BEST
    }

    /**
     * Held in the nullable recoveryType column, so besides SYNTHETIC (0) and PRODUCTION (1) the
     * field may also be null for options that never set it.
     */
    public enum RECOVERY_TYPE {
        SYNTHETIC,
        PRODUCTION
    }

    /**
     * Stored in the nullable namingType field. The class gives the three constants no behaviour of
     * its own; their effect lies wholly with the code that reads getNamingType.
     */
    public enum NAMING_TYPE {
        ASIS,
        APPEND_AFTER,
        USE_FROM_REPLICA_INFO
    }
    
    /**
     * Shared by the pre- and post-script settings. Each phase has its own execution mode, path,
     * behaviour, error mode, timeout type and timeout seconds, and these six fields per phase are
     * independent columns with no cross-checks here.
     */
    public enum SCRIPT_EXECUTION_MODE {
        NEVER,
        ALWAYS
    }
    
    /**
     * Both preScriptBehavior and postScriptBehavior use this type, and both columns are declared
     * non-nullable, unlike the script path columns.
     */
    public enum SCRIPT_BEHAVIOR {
        NONE,
        WAIT,
        PROCEED
    }
    
    /**
     * Both error-mode columns are declared non-nullable, so each needs a value even when the
     * matching execution mode is NEVER.
     */
    public enum SCRIPT_ERROR_MODE {
        NONE,
        FAIL,
        SKIP
    }
    
    /**
     * MINUTE/HOUR choice held beside preScriptTimeoutInSecs and postScriptTimeoutInSecs. Neither
     * the type nor the seconds column sets nullable, so both default to nullable, and this class
     * does no arithmetic between the chosen constant and the seconds value.
     */
    public enum SCRIPT_TIMEOUT_TYPE {
        MINUTE,
        HOUR
    }

    /**
     * Kept in the non-nullable vmVerificationType column. The related target, storage, path, RTO,
     * limit, delay and discard fields are all nullable, so they may be empty whatever type is
     * chosen, including SCREENSHOT_VERIFICATION or BOOT_VERIFICATION.
     */
    public enum VM_VERIFICATION_TYPE {
        NONE,
        /** Verify a VM via screenshots taken of the VM console. */
        SCREENSHOT_VERIFICATION,
        /** Verify a guest OS of the VM by checking the ability of the OS to boot.*/
        BOOT_VERIFICATION  
    }

    /**
     * Stored in the nullable fullBackupMode field, next to the run settings type and the day
     * fields that also describe full backups.
     */
    public enum FULL_BACKUP_MODE {
        SYNTHETIC,
        ACTIVE
    }

    /**
     * Stored in the nullable tapeAppending field. Ordinals are APPEND_PRE_TAPE 0,
     * START_FULL_BACKUP_WITH_NEW_TAPE 1 and ALWAYS_START_WITH_NEW_TAPE 2.
     */
    public enum TAPE_APPENDING {
        APPEND_PRE_TAPE,
        START_FULL_BACKUP_WITH_NEW_TAPE,
        ALWAYS_START_WITH_NEW_TAPE
    }

    /**
     * Ten constants stored by ordinal in fullBackupRunSettingsType, so ALWAYS is 0 and
     * EVERY_JOB_RUNS is 9. The day-of-week, day-of-month and every-job-runs integers are separate
     * columns, and this class never checks them against the chosen constant.
     */
    public enum RUN_SETTINGS_TYPE {
        ALWAYS,
        EVERY,
        EVERY2ND,
        FIRST,
        SECOND,
        THIRD,
        FOURTH,
        LAST,
        DAY,
        EVERY_JOB_RUNS
    }

    /**
     * Mode for reIpMode. The rule identifiers live in reIpRuleVidList, a separate collection
     * table, and this class does not clear that list when the mode is NEVER.
     */
    public enum RE_IP_MODE {
        NEVER,
        ALWAYS
    }

    /**
     * Same shape as RE_IP_MODE. The mapping identifiers sit in networkMappingVidList and are kept
     * whatever mode is set here.
     */
    public enum NETWORK_MAPPING_MODE {
        NEVER,
        ALWAYS
    }

    /**
     * Held next to the Integer recoveryTimeObjective. Both fields are nullable, and this class
     * stores them independently without conversion.
     */
    public enum RECOVERY_TIME_OBJECTIVE_TYPE {
        MINUTE,
        HOUR
    }

    /**
     * Stored in the nullable targetLocationType field, so a third state, null, is possible besides
     * the two constants.
     */
    public enum TARGET_LOCATION_TYPE {
        ORIGINAL_LOCATION,
        NEW_LOCATION
    }

    /**
     * DISABLED comes first, so ordinal 0 means DISABLED in the non-nullable skipUnusedBlocks
     * column. SKIP_SWAP_FILES_PARTITIONS below has the same layout.
     */
    public enum SKIP_UNUSED_BLOCKS {
        DISABLED,
        ENABLED
    }

    /**
     * Stored in skipSwapFilesPartitions, a non-nullable column. toString labels this field
     * skipSwapFilePartitions, so log searches need that spelling.
     */
    public enum SKIP_SWAP_FILES_PARTITIONS {
        DISABLED,
        ENABLED
    }

    /**
     * isArchivedLogBackupMode returns true only for ALWAYS; NEVER gives false.
     */
    public enum ARCHIVED_LOG_BACKUP_MODE {
        NEVER,
        ALWAYS
    }

    /**
     * isArchivedLogTruncationMode returns true only for ALWAYS; NEVER gives false.
     */
    public enum ARCHIVED_LOG_TRUNCATION_MODE {
        NEVER,
        ALWAYS
    }

    /**
     * Backup job advanced settings -> storage tab -> Enable backup from storage snapshots option.
     */
    public enum BACKUP_FROM_STORAGE_SNAPSHOT_MODE {
        /** Use standard backup mechanism to create backups. */
        NONE,
        /** Use storage snapshots to perform replication; if created storage snapshots are not supported by the 
         * vCenter/vSphere, replication continues. */
        IGNORE_ERRORS,
        /** Use storage snapshots to perform replication; if the created storage snapshot is not supported by the vCenter/vSphere, 
         * replication fails. */
        FAIL_ON_ERRORS;
    }

    /**
     * Stored in targetStorageMinimumFreeSpaceType beside the Integer
     * targetStorageMinimumFreeSpace. This class never converts that amount between PERCENT, MB and
     * GB.
     */
    public enum FREE_SPACE_TYPE {
        PERCENT,
        MB,
        GB;
    }
    
    /**
     * Stored in scanType. The scan columns carry no nullable attribute, so they default to
     * nullable, and toString omits all of them.
     */
    public enum SCAN_TYPE {
        DEEP,
        QUICK
    }
    
    /**
     * Two-constant choice in scanMalwareDetection: FAIL is ordinal 0 and CONTINUE is 1.
     */
    public enum SCAN_MALWARE_DETECTION {
        FAIL,
        CONTINUE
    }

    /**
     * GB and TB constants held in limitDataStorageOnSourceHostPerVmType, beside the Integer value
     * and the Boolean enable flag. All three columns are nullable, toString omits them, and this
     * class never combines them.
     */
    public enum LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM
    {
        GB,
        TB
    }

    /**
     * Used for both backupEncryptionMode and previousBackupEncryptionMode. isUseBackupEncryption
     * counts NORMAL, SOURCE_ENCRYPTION and TARGET_ENCRYPTION as in use and NONE as not.
     */
    public enum BACKUP_ENCRYPTION {
        NONE,
        NORMAL,
        SOURCE_ENCRYPTION,
        TARGET_ENCRYPTION
    }

    /**
     * Identity column: the database assigns the key on insert, so the field is null on a new
     * instance until it is persisted. With IDENTITY generation, Hibernate runs the insert when
     * persist is called so that it can read the key back.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "NamingType", nullable = true)
    private NAMING_TYPE namingType; 
    
    /**
     * Selects which retention counts apply, according to the enum docs. The field is nullable, and
     * hasEditChanges checks every count pair regardless of this mode.
     */
    @Basic
    @Column(name = "SavepointRetentionMode", nullable = true)
    private SAVEPOINT_RETENTION_MODE savepointRetentionMode; 
    
    @Basic
    @Column(name = "CopyOneLatestOnly", nullable = true)
    private Boolean copyOneLatestOnly;

    /**
     * Configured limit paired with maxSavepointCountCurrent. hasEditChanges reports a change when
     * the current value is set and either this one is null or smaller.
     */
    @Basic
    @Column(name = "MaxSavepointCount", nullable = true)
    private Integer maxSavepointCount; 
    
    /**
     * Worked case for hasEditChanges: maxSavepointCount 5 with this value 8 returns true, because
     * 5 < 8. Swapping them to 8 and 5 does not trigger, and a null here skips the pair.
     */
    @Basic
    @Column(name = "MaxSavepointCountCurrent", nullable = true)
    private Integer maxSavepointCountCurrent;
    
    /**
     * Each keep count (day, week, month, year, immutable) has a Current companion. All are
     * nullable Integers, and hasEditChanges applies the same rule to every pair.
     */
    @Basic
    @Column(name = "KeepDayCount", nullable = true)
    private Integer keepDayCount;
    
    @Basic
    @Column(name = "KeepDayCountCurrent", nullable = true)
    private Integer keepDayCountCurrent;
    
    @Basic
    @Column(name = "KeepWeekCount", nullable = true)
    private Integer keepWeekCount;
    
    @Basic
    @Column(name = "KeepWeekCountCurrent", nullable = true)
    private Integer keepWeekCountCurrent;
    
    @Basic
    @Column(name = "KeepMonthCount", nullable = true)
    private Integer keepMonthCount;
    
    @Basic
    @Column(name = "KeepMonthCountCurrent", nullable = true)
    private Integer keepMonthCountCurrent;
    
    @Basic
    @Column(name = "KeepYearCount", nullable = true)
    private Integer keepYearCount;
    
    @Basic
    @Column(name = "KeepYearCountCurrent", nullable = true)
    private Integer keepYearCountCurrent;

    /**
     * The immutable pair is checked last among the count pairs in hasEditChanges, just before the
     * tracking-mode comparison.
     */
    @Basic
    @Column(name = "KeepImmutableCount", nullable = true)
    private Integer keepImmutableCount;

    @Basic
    @Column(name = "KeepImmutableCountCurrent", nullable = true)
    private Integer keepImmutableCountCurrent;
    
    @Basic
    @Column(name = "UseInstalledVmAgents", nullable = false)
    private USE_INSTALLED_VM_AGENTS useInstalledVmAgents; 
    
    @Basic
    @Column(name = "ApplicationAwareMode", nullable = false)
    private APP_AWARE_MODE applicationAwareMode; 
    
    @Basic
    @Column(name = "ApplicationAwareAgentMode", nullable = false)
    private APP_AWARE_AGENT_MODE applicationAwareAgentMode; 
    
    @Basic
    @Column(name = "EncryptionMode", nullable = false)
    private ENCRYPTION_MODE encryptionMode; 
    
    @Basic
    @Column(name = "NetworkAccelerationMode", nullable = false)
    private NETWORK_ACCELERATION_MODE networkAccelerationMode; 
    
    @Basic
    @Column(name = "ThinDiskMode", nullable = false)
    private THIN_DISK_MODE thinDiskMode; 
    
    @Basic
    @Column(name = "EbsVolumeMode", nullable = false)
    private EBS_VOLUME_MODE ebsVolumeMode; 
    

    /**
     * Backup job advanced settings -> storage tab: Use this drop-down list to specify the storage volume type for temporary volumes such
     * as EBS volumes attached to the backup infrastructure appliance. Since the temporary volumes are short-lived, their configuration may
     * affect the costs of data protection operations in Amazon VPC.
     */
    @Basic
    @Column(name = "TemporaryVolumeType", nullable = false)
    private TEMPORARY_VOLUME_TYPE temporaryVolumeType; 
    
    /**
     * Configured tracking mode. hasEditChanges calls equals on this field, so it must be set
     * before that method runs, as its non-nullable column also expects.
     */
    @Basic
    @Column(name = "DifferentialTrackingMode", nullable = false)
    private DIFFERENTIAL_TRACKING_MODE differentialTrackingMode; 
    
    /**
     * Companion of differentialTrackingMode, also non-nullable. When the two differ,
     * hasEditChanges returns true even if no count pair triggered.
     */
    @Basic
    @Column(name = "DifferentialTrackingModeCurrent", nullable = false)
    private DIFFERENTIAL_TRACKING_MODE differentialTrackingModeCurrent;

    @Basic
    @Column(name = "DifferentialTrackingFallbackMode", nullable = false)
    private DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode; 
    
    @Basic
    @Column(name = "DifferentialTrackingFallbackBehavior", nullable = false)
    private DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior; 
    
   @Basic
   @Column(name = "SendReports", nullable = true)
    private Boolean sendReports;
   
   /**
    * Single string column widened to VARCHAR(1024) through columnDefinition. The setter does not
    * check length, and this class defines no separator between recipients inside the string.
    */
   @Basic
   @Column(name = "RecipientList", nullable = true, columnDefinition = "VARCHAR(1024)")
   private String recipientList;
           
    /**
     * powerVmsOn, generateMac and powerSourceVmsOff are nullable Booleans read through plain
     * getters, so callers must handle null as well as true and false.
     */
    @Basic
    @Column(name = "PowerVmsOn", nullable = true)
    private Boolean powerVmsOn; 
    
    
    @Basic
    @Column(name = "GenerateMac", nullable = true)
    private Boolean generateMac; 
    
    @Basic
    @Column(name = "RecoveryType", nullable = true)
    private RECOVERY_TYPE recoveryType; 
    
    @Basic
    @Column(name = "PowerSourceVmsOff", nullable = true)
    private Boolean powerSourceVmsOff; 
    
    @Basic
    @Column(name = "TransporterMode", nullable = false)
    private TRANSPORTER_MODE transporterMode; 
    
    /**
     * The type comes from CommonConstants. This general mode is non-nullable, while the source and
     * target variants further down are nullable.
     */
    @Basic
    @Column(name = "ReplacementTransporterMode", nullable = false)
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;
    
    @Basic
    @Column(name = "preScriptExecutionMode", nullable = false)
    private SCRIPT_EXECUTION_MODE preScriptExecutionMode; 
    
    /**
     * Path columns are VARCHAR(1024) and nullable. Nothing here checks that a path is present when
     * the matching execution mode is ALWAYS.
     */
    @Basic
    @Column(name = "PreScriptExecutionPath", nullable = true, columnDefinition = "VARCHAR(1024)")
    private String preScriptExecutionPath; 
    
    @Basic
    @Column(name = "PreScriptBehavior", nullable = false)
    private SCRIPT_BEHAVIOR preScriptBehavior; 
    
    @Basic
    @Column(name = "PreScriptErrorMode", nullable = false)
    private SCRIPT_ERROR_MODE preScriptErrorMode; 
    
    @Basic
    @Column(name = "PreScriptTimeoutType")
    private SCRIPT_TIMEOUT_TYPE preScriptTimeoutType; 
    
    /**
     * Long value whose column sets no nullable attribute, so it may be null. The getter returns it
     * unboxed-free as the raw Long.
     */
    @Basic
    @Column(name = "PreScriptTimeoutInSecs")
    private Long preScriptTimeoutInSecs; 
    
    @Basic
    @Column(name = "postScriptExecutionMode", nullable = false)
    private SCRIPT_EXECUTION_MODE postScriptExecutionMode; 
    
    @Basic
    @Column(name = "PostScriptExecutionPath", nullable = true, columnDefinition = "VARCHAR(1024)")
    private String postScriptExecutionPath; 
    
    @Basic
    @Column(name = "PostScriptBehavior", nullable = false)
    private SCRIPT_BEHAVIOR postScriptBehavior; 
    
    @Basic
    @Column(name = "PostScriptErrorMode", nullable = false)
    private SCRIPT_ERROR_MODE postScriptErrorMode; 
    
    @Basic
    @Column(name = "PostScriptTimeoutType")
    private SCRIPT_TIMEOUT_TYPE postScriptTimeoutType; 
    
    @Basic
    @Column(name = "PostScriptTimeoutInSecs")
    private Long postScriptTimeoutInSecs;
    
    
    /**
     * Both log truncation fields use LOG_TRUNCATION_MODE and are declared non-nullable.
     * JOB_SUCCESS, ordinal 2, is the one conditional choice.
     */
    @Basic
    @Column(name = "ExchangeLogTruncationMode", nullable = false)
    private LOG_TRUNCATION_MODE exchangeLogTruncationMode; 
    
    @Basic
    @Column(name = "SqlLogTruncationMode", nullable = false)
    private LOG_TRUNCATION_MODE sqlLogTruncationMode; 
    
    /**
     * The column is non-nullable, but getFileIndexing returns the Boolean as stored and does not
     * map null to false.
     */
    @Basic
    @Column(name = "FileIndexing", nullable = false)
    private Boolean fileIndexing;

    /**
     * Non-nullable choice among AUTO, ALL and CUSTOM. The hosts, replacement hosts, mappings and
     * pool below are separate nullable links, and this class does not require CUSTOM to come with
     * a host.
     */
    @Basic
    @Column(name = "TransporterType", nullable = false)
    private TRANSPORTER_TYPE transporterType; 
    
    @Basic
    @Column(name = "SourceReplacementTransporterMode", nullable = true)
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE sourceReplacementTransporterMode;
    
    @Basic
    @Column(name = "TargetReplacementTransporterMode", nullable = true)
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE targetReplacementTransporterMode;
    
    /**
     * Replacement hosts are lazy many-to-one links, so several options rows may point at the same
     * host. When unloaded, the field holds a Hibernate proxy, which fetches its row only when a
     * member other than the id is used.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SourceReplacementTransporterId", nullable = true)
    private TransporterHost sourceReplacementTransporterHost;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TargetReplacementTransporterId", nullable = true)
    private TransporterHost targetReplacementTransporterHost;
    
    /**
     * sourceTransporterHost and targetTransporterHost are what hasSourceTransporter and
     * hasTargetTransporter test. That test reads the field and does not load the lazy host.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SourceTransporterId", nullable = true)
    private TransporterHost sourceTransporterHost;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TargetTransporterId", nullable = true)
    private TransporterHost targetTransporterHost;

    /**
     * Owned one-to-many through a JobOptionsId column on the mapping table. Cascade ALL saves and
     * deletes mappings with this entity, and orphanRemoval deletes any mapping taken out of the
     * list. nullable = false means every mapping row must carry an options id, and the Hibernate
     * OrderBy clause returns the rows sorted by their id, ascending.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobOptionsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<TransporterMapping> transporterMapping;
    
    @Basic
    @Column(name = "VmVerificationType", nullable = false)
    private VM_VERIFICATION_TYPE vmVerificationType; 
    
    @Basic
    @Column(name = "skipUnusedBlocks", nullable = false)
    private SKIP_UNUSED_BLOCKS skipUnusedBlocks; 
    
    @Basic
    @Column(name = "skipSwapFilesPartitions", nullable = false)
    private SKIP_SWAP_FILES_PARTITIONS skipSwapFilesPartitions; 

    /**
     * The target and storage identifiers are plain strings, not associations, so no foreign key
     * ties them to other rows.
     */
    @Basic
    @Column(name = "VmVerificationTargetVid", nullable = true)
    private String vmVerificationTargetVid;
    
    @Basic
    @Column(name = "VmVerificationStorageVid", nullable = true)
    private String vmVerificationStorageVid; 
    
    @Column(name = "VmVerificationStoragePath", nullable = true)
    private String vmVerificationStoragePath;
        
    @Basic
    @Column(name = "VmVerificationRto", nullable = true)
    private Integer vmVerificationRto;
    
    @Basic
    @Column(name = "VmVerificationLimit", nullable = true)
    private Integer vmVerificationLimit;
    
    @Basic
    @Column(name = "VmVerificationDelay", nullable = true)
    private Integer vmVerificationDelay;

    @Basic
    @Column(name = "VmVerificationDiscard", nullable = true)
    private Boolean vmVerificationDiscard;
    
    /**
     * Element collection in table JobOptionsExcludedVid, keyed by JobOptionsId and fetched lazily
     * by default. Without an order column Hibernate treats it as a bag, deleting and reinserting
     * all of its rows when the list changes.
     */
    @ElementCollection
    @CollectionTable(name = "JobOptionsExcludedVid", joinColumns = @JoinColumn(name = "JobOptionsId"))
    @Column(name = "ExcludedVid")
    private List<String> excludedVid;

    
    @Basic
    @Column(name = "ReIpMode", nullable = false)
    private RE_IP_MODE reIpMode;

    /**
     * Same element-collection layout as excludedVid, in table JobOptionsReIpRules, with one
     * ReIpRuleVid string per row.
     */
    @ElementCollection
    @CollectionTable(name = "JobOptionsReIpRules", joinColumns = @JoinColumn(name = "JobOptionsId"))
    @Column(name = "ReIpRuleVid")
    private List<String> reIpRuleVidList;

    @Basic
    @Column(name = "NetworkMappingMode", nullable = false)
    private NETWORK_MAPPING_MODE networkMappingMode;

    /**
     * Same layout again, in table JobOptionsNetworkMappings. The list is kept whatever
     * networkMappingMode is set.
     */
    @ElementCollection
    @CollectionTable(name = "JobOptionsNetworkMappings", joinColumns = @JoinColumn(name = "JobOptionsId"))
    @Column(name = "NetworkMappingVid")
    private List<String> networkMappingVidList;

    @Basic
    @Column(name = "FullBackupRunSettingsType", nullable = true)
    private RUN_SETTINGS_TYPE fullBackupRunSettingsType;

    @Basic
    @Column(name = "FullBackupDayOfWeek", nullable = true)
    private Integer fullBackupDayOfWeek;

    /**
     * Day of month for full backups. getFullBackupDayOfMonth(true) reads a stored 0 as the last
     * day of the month, so the stored value stays as given and is resolved only when read.
     */
    @Basic
    @Column(name = "FullBackupDayOfMonth", nullable = true)
    private Integer fullBackupDayOfMonth;

    @Basic
    @Column(name = "FullBackupMode", nullable = true)
    private FULL_BACKUP_MODE fullBackupMode;

    /**
     * Lazy nullable link to a host, separate from the source and target hosts. It is printed in
     * toString, which may load it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ProxyTransporterId", nullable = true)
    private TransporterHost proxyTransporterHost;

    @Basic
    @Column(name = "FullBackupEveryJobRuns", nullable = true)
    private Integer fullBackupEveryJobRuns;

    @Basic
    @Column(name = "runFullOnPreFullFailed", nullable = true)
    private Boolean runFullOnPreFullFailed;

    @Basic
    @Column(name = "RecoveryTimeObjectiveType", nullable = true)
    private RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;

    @Basic
    @Column(name = "RecoveryTimeObjective", nullable = true)
    private Integer recoveryTimeObjective;

    /**
     * The flag and the limitedTransporterLoad value are separate nullable columns. Callers decide
     * whether the value applies when the flag is false or null.
     */
    @Basic
    @Column(name = "EnabledLimitedTransporterLoad", nullable = true)
    private Boolean enabledLimitedTransporterLoad;

    @Basic
    @Column(name = "LimitedTransporterLoad", nullable = true)
    private Integer limitedTransporterLoad;

    @Basic
    @Column(name = "FoldersPerConcurrentTask", nullable = true)
    private Integer foldersPerConcurrentTask;

    /**
     * Same flag-plus-value pattern as the transporter load. channelsPerDisk is stored even when
     * multiple-channel processing is off.
     */
    @Basic
    @Column(name = "EnabledMultipleChannelsProcessing", nullable = true)
    private Boolean enabledMultipleChannelsProcessing;

    @Basic
    @Column(name = "ChannelsPerDisk", nullable = true)
    private Integer channelsPerDisk;

    @Basic
    @Column(name = "TargetLocationType", nullable = true)
    private TARGET_LOCATION_TYPE targetLocationType;

    @Basic
    @Column(name = "TapeAppending", nullable = true)
    private TAPE_APPENDING tapeAppending;

    /**
     * Non-nullable. isArchivedLogBackupMode calls equals on this field directly, so it must be set
     * before that call.
     */
    @Basic
    @Column(name = "ArchivedLogBackupMode", nullable = false)
    private ARCHIVED_LOG_BACKUP_MODE archivedLogBackupMode;

    /**
     * Non-nullable. isArchivedLogTruncationMode dereferences this field in the same way.
     */
    @Basic
    @Column(name = "ArchivedLogTruncationMode", nullable = false)
    private ARCHIVED_LOG_TRUNCATION_MODE archivedLogTruncationMode;

    /**
     * Backup job advanced settings -> storage tab -> Enable backup from storage snapshots option.
     */
    @Basic
    @Column(name = "BackupFromStorageSnapshotMode", nullable = false)
    private BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode;

    /**
     * The column is non-nullable, yet the field is a Boolean and isMapNewSourceItem maps null to
     * false. A freshly built instance therefore reads as false before the field is set.
     */
    @Basic
    @Column(name = "MapNewSourceItem", nullable = false)
    private Boolean mapNewSourceItem;
    
    /**
     * Lazy many-to-one with no nullable attribute, so the column defaults to nullable.
     * isUseTransporterPool treats any non-null pool as in use.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TransporterPoolId")
    private TransporterPool transporterPool;

    /**
     * The enable flag, the amount and the FREE_SPACE_TYPE are three nullable columns.
     * isEnabledTargetStorageMinimumFreeSpaceCheck is the null-safe reader of the flag.
     */
    @Basic
    @Column(name = "EnabledTargetStorageMinimumFreeSpaceCheck", nullable = true)
    private Boolean enabledTargetStorageMinimumFreeSpaceCheck;
    
    @Basic
    @Column(name = "TargetStorageMinimumFreeSpace", nullable = true)
    private Integer targetStorageMinimumFreeSpace;
    
    @Basic
    @Column(name = "TargetStorageMinimumFreeSpaceType", nullable = true)
    private FREE_SPACE_TYPE targetStorageMinimumFreeSpaceType;

    /**
     * Non-nullable column exposed through isProfilingEnabled. That method returns the Boolean
     * object unchanged, so unboxing it in a condition requires the field to be set.
     */
    @Basic
    @Column(name = "ProfilingEnabled", nullable = false)
    private Boolean profilingEnabled;
    
    /**
     * The nine Backup flags that follow are each a non-nullable Boolean column with a plain getter
     * and a fluent setter. No method here combines them.
     */
    @Basic
    @Column(name = "BackupGroupMailboxesFiles", nullable = false)
    private Boolean backupGroupMailboxesFiles;

    @Basic
    @Column(name = "BackupEmailMessages", nullable = false)
    private Boolean backupEmailMessages;

    @Basic
    @Column(name = "BackupCalendarEvents", nullable = false)
    private Boolean backupCalendarEvents;

    @Basic
    @Column(name = "BackupContacts", nullable = false)
    private Boolean backupContacts;

    @Basic
    @Column(name = "BackupOneNotes", nullable = false)
    private Boolean backupOneNotes;

    @Basic
    @Column(name = "BackupPublicFolders", nullable = false)
    private Boolean backupPublicFolders;

    @Basic
    @Column(name = "BackupInPlaceArchive", nullable = false)
    private Boolean backupInPlaceArchive;

    @Basic
    @Column(name = "BackupInPlaceHold", nullable = false)
    private Boolean backupInPlaceHold;

    @Basic
    @Column(name = "BackupLitigationHold", nullable = false)
    private Boolean backupLitigationHold;

    /**
     * Lazy one-to-one owned by this side through RealtimeReplicationJobRetentionId. No cascade is
     * declared, so the retention entity must already be persisted when this entity is flushed, and
     * deleting this row does not delete it.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RealtimeReplicationJobRetentionId", nullable = true)
    private RealtimeReplicationJobRetention realtimeReplicationJobRetention;

    @Basic
    @Column(name = "EnableLimitDataStorageOnSourceHostPerVM", nullable = true)
    private Boolean enableLimitDataStorageOnSourceHostPerVm;

    @Basic
    @Column(name = "LimitDataStorageOnSourceHostPerVMValue", nullable = true)
    private Integer limitDataStorageOnSourceHostPerVmValue;

    @Basic
    @Column(name = "LimitDataStorageOnSourceHostPerVMType", nullable = true)
    private LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM limitDataStorageOnSourceHostPerVmType;

    /**
     * Nullable Integer. No range is enforced here, so any value, including negatives, is stored as
     * given.
     */
    @Basic
    @Column(name = "JobPriority", nullable = true)
    private Integer jobPriority;

    /**
     * A plain Long id rather than an association, so no foreign key or lazy proxy is involved.
     */
    @Basic
    @Column(name = "ScanServerId")
    private Long scanServerId;

    @Basic
    @Column(name = "ScanType")
    private SCAN_TYPE scanType;

    @Basic
    @Column(name = "ScanMalwareDetection")
    private SCAN_MALWARE_DETECTION scanMalwareDetection;

    @Basic
    @Column(name = "ScanTimeout")
    private Integer scanTimeout;

    /**
     * Nullable flag whose setter returns void, unlike most setters here.
     */
    @Basic
    @Column(name = "RemoveJournalDisks", nullable = true)
    private Boolean removeJournalDisks;
    
    /**
     * The current and previous backup encryption modes form a pair, and the password ids below
     * follow the same pairing. This class never copies a current value into its previous slot.
     */
    @Basic
    @Column(name = "BackupEncryptionMode", nullable = true)
    private BACKUP_ENCRYPTION backupEncryptionMode;

    @Basic
    @Column(name = "PreviousBackupEncryptionMode", nullable = true)
    private BACKUP_ENCRYPTION previousBackupEncryptionMode;
    
    @Basic
    @Column(name = "KmsKey", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String kmsKey;

    /**
     * Ids rather than associations, so no foreign key is mapped. previousEncryptionPasswordId is
     * also left out of toString.
     */
    @Basic
    @Column(name = "EncryptionPasswordId", nullable = true)
    private Long encryptionPasswordId;

    @Basic
    @Column(name = "previousEncryptionPasswordId", nullable = true)
    private Long previousEncryptionPasswordId;

    /**
     * Null-safe: returns false for null or FALSE and true only for TRUE. The return type is
     * Boolean, but the result is never null.
     */
    public Boolean isMapNewSourceItem() {
        return mapNewSourceItem != null && mapNewSourceItem;
    }

    /**
     * Returns void, so, unlike most setters in this class, it cannot sit in a setter chain.
     */
    public void setMapNewSourceItem(final Boolean mapNewSourceItem) {
        this.mapNewSourceItem = mapNewSourceItem;
    }

    /*
     * GETTERS AND SETTERS BELOW
     */

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Returns the same fixed string for every instance, independent of the stored options, to
     * satisfy the getName contract of Identifiable.
     */
    @Override
    public String getName() {
        return "common.na";
    }

    /**
     * Normally left to the database via IDENTITY generation. The void return breaks setter
     * chaining.
     */
    public void setId(Long id) {
        this.id = id;
    }
    
    public TRANSPORTER_MODE getTransporterMode() {
        return transporterMode;
    }
    /**
     * Most setters here return this, so options can be built as new
     * JobOptions().setTransporterMode(...).setMaxSavepointCount(...). setId, setMapNewSourceItem
     * and setRemoveJournalDisks are the void exceptions.
     */
    public JobOptions setTransporterMode(TRANSPORTER_MODE transporterMode) {
        this.transporterMode = transporterMode;
        return this;
    }
    public CommonConstants.REPLACEMENT_TRANSPORTER_MODE getReplacementTransporterMode() {
        return replacementTransporterMode;
    }
    public JobOptions setReplacementTransporterMode(CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode) {
        this.replacementTransporterMode = replacementTransporterMode;
        return this;
    }
    public Integer getMaxSavepointCount() {
        return maxSavepointCount;
    }
    public JobOptions setMaxSavepointCount(Integer maxSavepointCount) {
        this.maxSavepointCount = maxSavepointCount;
        return this;
    }

    public USE_INSTALLED_VM_AGENTS getUseInstalledVmAgents() {
        return useInstalledVmAgents;
    }

    public JobOptions setUseInstalledVmAgents(final USE_INSTALLED_VM_AGENTS useInstalledVmAgents) {
        this.useInstalledVmAgents = useInstalledVmAgents;
        return this;
    }

    public APP_AWARE_MODE getApplicationAwareMode() {
        return applicationAwareMode;
    }
    public JobOptions setApplicationAwareMode(APP_AWARE_MODE applicationAwareMode) {
        this.applicationAwareMode = applicationAwareMode;
        return this;
    }

    public APP_AWARE_AGENT_MODE getApplicationAwareAgentMode() {
        return applicationAwareAgentMode;
    }

    public JobOptions setApplicationAwareAgentMode(final APP_AWARE_AGENT_MODE applicationAwareAgentMode) {
        this.applicationAwareAgentMode = applicationAwareAgentMode;
        return this;
    }

    public TRANSPORTER_TYPE getTransporterType() {
        return transporterType;
    }

    public JobOptions setTransporterType(TRANSPORTER_TYPE transporterType) {
        this.transporterType = transporterType;
        return this;
    }

    public CommonConstants.REPLACEMENT_TRANSPORTER_MODE getSourceReplacementTransporterMode() {
        return sourceReplacementTransporterMode;
    }
    public JobOptions setSourceReplacementTransporterMode(CommonConstants.REPLACEMENT_TRANSPORTER_MODE sourceReplacementTransporterMode) {
        this.sourceReplacementTransporterMode = sourceReplacementTransporterMode;
        return this;
    }
    public CommonConstants.REPLACEMENT_TRANSPORTER_MODE getTargetReplacementTransporterMode() {
        return targetReplacementTransporterMode;
    }
    public JobOptions setTargetReplacementTransporterMode(CommonConstants.REPLACEMENT_TRANSPORTER_MODE targetReplacementTransporterMode) {
        this.targetReplacementTransporterMode = targetReplacementTransporterMode;
        return this;
    }
    public TransporterHost getSourceReplacementTransporterHost() {
        return sourceReplacementTransporterHost;
    }
    public JobOptions setSourceReplacementTransporterHost(TransporterHost sourceReplacementTransporterHost) {
        this.sourceReplacementTransporterHost = sourceReplacementTransporterHost;
        return this;
    }
    public TransporterHost getTargetReplacementTransporterHost() {
        return targetReplacementTransporterHost;
    }
    public JobOptions setTargetReplacementTransporterHost(TransporterHost targetReplacementTransporterHost) {
        this.targetReplacementTransporterHost = targetReplacementTransporterHost;
        return this;
    }
    
    public TransporterHost getSourceTransporterHost() {
        return sourceTransporterHost;
    }

    /**
     * True when the source host field is non-null. The check reads the field, so a lazy proxy in
     * it is not loaded.
     */
    public boolean hasSourceTransporter() {
        return sourceTransporterHost != null;
    }

    /**
     * Mirror of hasSourceTransporter for the target host field.
     */
    public boolean hasTargetTransporter() {
        return targetTransporterHost != null;
    }

    public LOG_TRUNCATION_MODE getExchangeLogTruncationMode() {
        return exchangeLogTruncationMode;
    }
    public JobOptions setExchangeLogTruncationMode(LOG_TRUNCATION_MODE exchangeLogTruncationMode) {
        this.exchangeLogTruncationMode = exchangeLogTruncationMode;
        return this;
    }
    public LOG_TRUNCATION_MODE getSqlLogTruncationMode() {
        return sqlLogTruncationMode;
    }
    public JobOptions setSqlLogTruncationMode(LOG_TRUNCATION_MODE sqlLogTruncationMode) {
        this.sqlLogTruncationMode = sqlLogTruncationMode;
        return this;
    }

    /**
     * Returns the raw Boolean, unlike isMapNewSourceItem, which maps null to false.
     */
    public Boolean getFileIndexing() {
        return fileIndexing;
    }
    public JobOptions setFileIndexing(Boolean fileIndexing) {
        this.fileIndexing = fileIndexing;
        return this;
    }

    public Integer getMaxSavepointCountCurrent() {
        return maxSavepointCountCurrent;
    }
    public JobOptions setMaxSavepointCountCurrent(Integer maxSavepointCountCurrent) {
        this.maxSavepointCountCurrent = maxSavepointCountCurrent;
        return this;
    }

    /**
     * The retention count accessors do no validation. Null or negative values are stored as given,
     * and only hasEditChanges interprets them.
     */
    public Integer getKeepDayCount() {
        return keepDayCount;
    }
    public JobOptions setKeepDayCount(Integer keepDayCount) {
        this.keepDayCount = keepDayCount;
        return this;
    }
    public Integer getKeepWeekCount() {
        return keepWeekCount;
    }
    public JobOptions setKeepWeekCount(Integer keepWeekCount) {
        this.keepWeekCount = keepWeekCount;
        return this;
    }
    public Integer getKeepMonthCount() {
        return keepMonthCount;
    }

    public JobOptions setKeepMonthCount(Integer keepMonthCount) {
        this.keepMonthCount = keepMonthCount;
        return this;
    }

    public Integer getKeepYearCount() {
        return keepYearCount;
    }
    public JobOptions setKeepYearCount(Integer keepYearCount) {
        this.keepYearCount = keepYearCount;
        return this;
    }

    public Integer getKeepDayCountCurrent() {
        return keepDayCountCurrent;
    }
    public JobOptions setKeepDayCountCurrent(Integer keepDayCountCurrent) {
        this.keepDayCountCurrent = keepDayCountCurrent;
        return this;
    }
    public Integer getKeepWeekCountCurrent() {
        return keepWeekCountCurrent;
    }

    public JobOptions setKeepWeekCountCurrent(Integer keepWeekCountCurrent) {
        this.keepWeekCountCurrent = keepWeekCountCurrent;
        return this;
    }
    public Integer getKeepMonthCountCurrent() {
        return keepMonthCountCurrent;
    }
    public JobOptions setKeepMonthCountCurrent(Integer keepMonthCountCurrent) {
        this.keepMonthCountCurrent = keepMonthCountCurrent;
        return this;
    }
    public Integer getKeepYearCountCurrent() {
        return keepYearCountCurrent;
    }
    public JobOptions setKeepYearCountCurrent(Integer keepYearCountCurrent) {
        this.keepYearCountCurrent = keepYearCountCurrent;
        return this;
    }

    public Integer getKeepImmutableCount() {
        return keepImmutableCount;
    }

    public JobOptions setKeepImmutableCount(final Integer keepImmutableCount) {
        this.keepImmutableCount = keepImmutableCount;
        return this;
    }

    public Integer getKeepImmutableCountCurrent() {
        return keepImmutableCountCurrent;
    }

    public JobOptions setKeepImmutableCountCurrent(final Integer keepImmutableCountCurrent) {
        this.keepImmutableCountCurrent = keepImmutableCountCurrent;
        return this;
    }

    public JobOptions setSourceTransporterHost(TransporterHost sourceTransporterHost) {
        this.sourceTransporterHost = sourceTransporterHost;
        return this;
    }

    public TransporterHost getTargetTransporterHost() {
        return targetTransporterHost;
    }
    public JobOptions setTargetTransporterHost(TransporterHost targetTransporterHost) {
        this.targetTransporterHost = targetTransporterHost;
        return this;
    }
    public Boolean getPowerVmsOn() {
        return powerVmsOn;
    }
    public JobOptions setPowerVmsOn(Boolean powerVmsOn) {
        this.powerVmsOn = powerVmsOn;
        return this;
    }
    public Boolean getGenerateMac() {
        return generateMac;
    }

    public JobOptions setGenerateMac(Boolean generateMac) {
        this.generateMac = generateMac;
        return this;
    }

    public RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }
    public JobOptions setRecoveryType(RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }
    public Boolean getPowerSourceVmsOff() {
        return powerSourceVmsOff;
    }
    public JobOptions setPowerSourceVmsOff(Boolean powerSourceVmsOff) {
        this.powerSourceVmsOff = powerSourceVmsOff;
        return this;
    }

    public Boolean getSendReports() {
        return sendReports;
    }

    public JobOptions setSendReports(final Boolean sendReports) {
        this.sendReports = sendReports;
        return this;
    }

    public String getRecipientList() {
        return recipientList;
    }

    public JobOptions setRecipientList(final String recipientList) {
        this.recipientList = recipientList;
        return this;
    }

    /**
     * Returns the list held in the field, not a copy. On a managed entity it is Hibernate's
     * persistent collection, and changes made to it are what cascade and orphanRemoval act on.
     */
    public List<TransporterMapping> getTransporterMapping() {
        return transporterMapping;
    }

    /**
     * Replaces the list instance. On a managed entity with orphanRemoval, Hibernate expects the
     * collection it loaded to stay referenced, so changing the list returned by
     * getTransporterMapping in place is the usual way to update mappings.
     */
    public JobOptions setTransporterMapping(final List<TransporterMapping> transporterMapping) {
        this.transporterMapping = transporterMapping;
        return this;
    }

    public NAMING_TYPE getNamingType() {
        return namingType;
    }
    public JobOptions setNamingType(final NAMING_TYPE namingType) {
        this.namingType = namingType;
        return this;
    }

    public ENCRYPTION_MODE getEncryptionMode() {
        return encryptionMode;
    }

    public JobOptions setEncryptionMode(final ENCRYPTION_MODE encryptionMode) {
        this.encryptionMode = encryptionMode;
        return this;
    }

    public NETWORK_ACCELERATION_MODE getNetworkAccelerationMode() {
        return networkAccelerationMode;
    }

    public JobOptions setNetworkAccelerationMode(final NETWORK_ACCELERATION_MODE networkAccelerationMode) {
        this.networkAccelerationMode = networkAccelerationMode;
        return this;
    }

    public THIN_DISK_MODE getThinDiskMode() {
        return thinDiskMode;
    }

    public JobOptions setThinDiskMode(final THIN_DISK_MODE thinDiskMode) {
        this.thinDiskMode = thinDiskMode;
        return this;
    }

    public EBS_VOLUME_MODE getEbsVolumeMode() {
        return ebsVolumeMode;
    }

    public JobOptions setEbsVolumeMode(EBS_VOLUME_MODE ebsVolumeMode) {
        this.ebsVolumeMode = ebsVolumeMode;
        return this;
    }

    public TEMPORARY_VOLUME_TYPE getTemporaryVolumeType() {
        return temporaryVolumeType;
    }

    public JobOptions setTemporaryVolumeType(final TEMPORARY_VOLUME_TYPE temporaryVolumeType) {
        this.temporaryVolumeType = temporaryVolumeType;
        return this;
    }

    public DIFFERENTIAL_TRACKING_MODE getDifferentialTrackingMode() {
        return differentialTrackingMode;
    }

    public JobOptions setDifferentialTrackingMode(final DIFFERENTIAL_TRACKING_MODE differentialTrackingMode) {
        this.differentialTrackingMode = differentialTrackingMode;
        return this;
    }

    public DIFFERENTIAL_TRACKING_MODE getDifferentialTrackingModeCurrent() {
        return differentialTrackingModeCurrent;
    }

    public JobOptions setDifferentialTrackingModeCurrent(DIFFERENTIAL_TRACKING_MODE differentialTrackingModeCurrent) {
        this.differentialTrackingModeCurrent = differentialTrackingModeCurrent;
        return this;
    }

    public SAVEPOINT_RETENTION_MODE getSavepointRetentionMode() {
        return savepointRetentionMode;
    }

    public JobOptions setSavepointRetentionMode(SAVEPOINT_RETENTION_MODE savepointRetentionMode) {
        this.savepointRetentionMode = savepointRetentionMode;
        return this;
    }

    public DIFFERENTIAL_TRACKING_FALLBACK_MODE getDifferentialTrackingFallbackMode() {
        return differentialTrackingFallbackMode;
    }

    public JobOptions setDifferentialTrackingFallbackMode(DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode) {
        this.differentialTrackingFallbackMode = differentialTrackingFallbackMode;
        return this;
    }

    /**
     * Shorter-named alias of getDifferentialTrackingFallbackBehavior. Both pairs read and write
     * the same field, so a value set through one is visible through the other.
     */
    public DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR getDiffTrackingFallbackBehavior() {
        return differentialTrackingFallbackBehavior;
    }

    /**
     * Writes the same field as setDifferentialTrackingFallbackBehavior.
     */
    public JobOptions setDiffTrackingFallbackBehavior(DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR diffTrackingFallbackBehavior) {
        this.differentialTrackingFallbackBehavior = diffTrackingFallbackBehavior;
        return this;
    }
    public DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR getDifferentialTrackingFallbackBehavior() {
        return differentialTrackingFallbackBehavior;
    }

    public JobOptions setDifferentialTrackingFallbackBehavior(DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior) {
        this.differentialTrackingFallbackBehavior = differentialTrackingFallbackBehavior;
        return this;
    }
   
   public String getPreScriptExecutionPath() {
        return preScriptExecutionPath;
    }
    public JobOptions setPreScriptExecutionPath(String preScriptExecutionPath) {
        this.preScriptExecutionPath = preScriptExecutionPath;
        return this;
    }
    public SCRIPT_BEHAVIOR getPreScriptBehavior() {
        return preScriptBehavior;
    }
    public JobOptions setPreScriptBehavior(SCRIPT_BEHAVIOR preScriptBehavior) {
        this.preScriptBehavior = preScriptBehavior;
        return this;
    }
    public SCRIPT_ERROR_MODE getPreScriptErrorMode() {
        return preScriptErrorMode;
    }
    public JobOptions setPreScriptErrorMode(SCRIPT_ERROR_MODE preScriptErrorMode) {
        this.preScriptErrorMode = preScriptErrorMode;
        return this;
    }
    public String getPostScriptExecutionPath() {
        return postScriptExecutionPath;
    }
    public JobOptions setPostScriptExecutionPath(String postScriptExecutionPath) {
        this.postScriptExecutionPath = postScriptExecutionPath;
        return this;
    }
    public SCRIPT_BEHAVIOR getPostScriptBehavior() {
        return postScriptBehavior;
    }
    public JobOptions setPostScriptBehavior(SCRIPT_BEHAVIOR postScriptBehavior) {
        this.postScriptBehavior = postScriptBehavior;
        return this;
    }
    public SCRIPT_ERROR_MODE getPostScriptErrorMode() {
        return postScriptErrorMode;
    }
    public JobOptions setPostScriptErrorMode(SCRIPT_ERROR_MODE postScriptErrorMode) {
        this.postScriptErrorMode = postScriptErrorMode;
        return this;
    }
    public SCRIPT_EXECUTION_MODE getPreScriptExecutionMode() {
        return preScriptExecutionMode;
    }
    public JobOptions setPreScriptExecutionMode(SCRIPT_EXECUTION_MODE preScriptExecutionMode) {
        this.preScriptExecutionMode = preScriptExecutionMode;
        return this;
    }
    public SCRIPT_EXECUTION_MODE getPostScriptExecutionMode() {
        return postScriptExecutionMode;
    }

    public JobOptions setPostScriptExecutionMode(SCRIPT_EXECUTION_MODE postScriptExecutionMode) {
        this.postScriptExecutionMode = postScriptExecutionMode;
        return this;
    }

    public VM_VERIFICATION_TYPE getVmVerificationType() {
        return vmVerificationType;
    }

    public JobOptions setVmVerificationType(VM_VERIFICATION_TYPE vmVerificationType) {
        this.vmVerificationType = vmVerificationType;
        return this;
    }

    public SKIP_UNUSED_BLOCKS getSkipUnusedBlocks() {
        return skipUnusedBlocks;
    }

    public JobOptions setSkipUnusedBlocks(SKIP_UNUSED_BLOCKS skipUnusedBlocks) {
        this.skipUnusedBlocks = skipUnusedBlocks;
        return this;
    }

    public SKIP_SWAP_FILES_PARTITIONS getSkipSwapFilesPartitions() {
        return skipSwapFilesPartitions;
    }

    public JobOptions setSkipSwapFilesPartitions(SKIP_SWAP_FILES_PARTITIONS skipSwapFilesPartitions) {
        this.skipSwapFilesPartitions = skipSwapFilesPartitions;
        return this;
    }

    public String getVmVerificationTargetVid() {
        return vmVerificationTargetVid;
    }

    public JobOptions setVmVerificationTargetVid(String vmVerificationTargetVid) {
        this.vmVerificationTargetVid = vmVerificationTargetVid;
        return this;
    }

    public String getVmVerificationStorageVid() {
        return vmVerificationStorageVid;
    }

    public JobOptions setVmVerificationStorageVid(String vmVerificationStorageVid) {
        this.vmVerificationStorageVid = vmVerificationStorageVid;
        return this;
    }

    public Integer getVmVerificationRto() {
        return vmVerificationRto;
    }

    public JobOptions setVmVerificationStoragePath(String vmVerificationStoragePath) {
        this.vmVerificationStoragePath = vmVerificationStoragePath;
        return this;
    }

    public String getVmVerificationStoragePath() {
        return vmVerificationStoragePath;
    }

    public JobOptions setVmVerificationRto(Integer vmVerificationRto) {
        this.vmVerificationRto = vmVerificationRto;
        return this;
    }

    public Integer getVmVerificationLimit() {
        return vmVerificationLimit;
    }

    public JobOptions setVmVerificationLimit(Integer vmVerificationLimit) {
        this.vmVerificationLimit = vmVerificationLimit;
        return this;
    }

    public Integer getVmVerificationDelay() {
        return vmVerificationDelay;
    }

    public JobOptions setVmVerificationDelay(Integer vmVerificationDelay) {
        this.vmVerificationDelay = vmVerificationDelay;
        return this;
    }

    public Boolean getVmVerificationDiscard() {
        return vmVerificationDiscard;
    }

    public JobOptions setVmVerificationDiscard(Boolean vmVerificationDiscard) {
        this.vmVerificationDiscard = vmVerificationDiscard;
        return this;
    }

    /**
     * Returns the element collection itself. Adding or removing ids on a managed entity changes
     * the JobOptionsExcludedVid rows at flush, and a null field is returned as null.
     */
    public List<String> getExcludedVid() {
        return excludedVid;
    }

    public JobOptions setExcludedVid(List<String> excludedVid) {
        this.excludedVid = excludedVid;
        return this;
    }

    /**
     * Same live-collection behaviour as getExcludedVid, for the re-IP rule table.
     */
    public List<String> getReIpRuleVidList() {
        return reIpRuleVidList;
    }

    public JobOptions setReIpRuleVidList(List<String> reIpRuleVidList) {
        this.reIpRuleVidList = reIpRuleVidList;
        return this;
    }

    public RE_IP_MODE getReIpMode() {
        return reIpMode;
    }

    public JobOptions setReIpMode(RE_IP_MODE reIpMode) {
        this.reIpMode = reIpMode;
        return this;
    }

    public NETWORK_MAPPING_MODE getNetworkMappingMode() {
        return networkMappingMode;
    }

    public JobOptions setNetworkMappingMode(NETWORK_MAPPING_MODE networkMappingMode) {
        this.networkMappingMode = networkMappingMode;
        return this;
    }

    /**
     * Same live-collection behaviour, for the network mapping table.
     */
    public List<String> getNetworkMappingVidList() {
        return networkMappingVidList;
    }

    public JobOptions setNetworkMappingVidList(List<String> networkMappingVidList) {
        this.networkMappingVidList = networkMappingVidList;
        return this;
    }

    public RUN_SETTINGS_TYPE getFullBackupRunSettingsType() {
        return fullBackupRunSettingsType;
    }

    public JobOptions setFullBackupRunSettingsType(RUN_SETTINGS_TYPE fullBackupRunSettingsType) {
        this.fullBackupRunSettingsType = fullBackupRunSettingsType;
        return this;
    }

    public Integer getFullBackupDayOfWeek() {
        return fullBackupDayOfWeek;
    }

    public JobOptions setFullBackupDayOfWeek(Integer fullBackupDayOfWeek) {
        this.fullBackupDayOfWeek = fullBackupDayOfWeek;
        return this;
    }

    /**
     * With gettingLastDayValue false, this returns the stored day unchanged. With it true, a
     * stored 0 is replaced by the length of the current month: for example, a 0 read during a
     * 30-day month yields 30. Any other stored value, including null, is returned as is.
     */
    public Integer getFullBackupDayOfMonth(boolean gettingLastDayValue) {
        // All three conditions must hold. The null test comes before 0 == fullBackupDayOfMonth, so
        // that comparison never unboxes a null.
        if (gettingLastDayValue && (this.fullBackupDayOfMonth != null) && (0 == this.fullBackupDayOfMonth)) {
            return getLastDayOfMonth();
        }
        // Reached when the flag is false or the stored day is not 0. A stored 0 with the flag
        // false comes back as 0.
        return this.fullBackupDayOfMonth;
    }

    /**
     * Uses the current time, so the answer depends on when it is called: near the end of a month a
     * read just after midnight can give a different length.
     */
    private int getLastDayOfMonth() {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // Joda's getMonthOfYear runs 1 to 12, which is what YearMonth.of expects. lengthOfMonth
        // applies leap-year rules, giving 28 or 29 for February and 30 or 31 for other months.
        return YearMonth.of(now.getYear(), now.getMonthOfYear()).lengthOfMonth();
    }

    /**
     * Stores 0 unchanged; the last-day translation happens only in the getter.
     */
    public JobOptions setFullBackupDayOfMonth(Integer fullBackupDayOfMonth) {
        this.fullBackupDayOfMonth = fullBackupDayOfMonth;
        return this;
    }

    public FULL_BACKUP_MODE getFullBackupMode() {
        return fullBackupMode;
    }

    public JobOptions setFullBackupMode(FULL_BACKUP_MODE fullBackupMode) {
        this.fullBackupMode = fullBackupMode;
        return this;
    }

    public Integer getFullBackupEveryJobRuns() {
        return fullBackupEveryJobRuns;
    }

    public JobOptions setFullBackupEveryJobRuns(Integer fullBackupEveryJobRuns) {
        this.fullBackupEveryJobRuns = fullBackupEveryJobRuns;
        return this;
    }

    public Boolean getRunFullOnPreFullFailed() {
        return runFullOnPreFullFailed;
    }

    public JobOptions setRunFullOnPreFullFailed(Boolean runFullOnPreFullFailed) {
        this.runFullOnPreFullFailed = runFullOnPreFullFailed;
        return this;
    }

    public TransporterHost getProxyTransporterHost() {
        return proxyTransporterHost;
    }

    public JobOptions setProxyTransporterHost(TransporterHost proxyTransporterHost) {
        this.proxyTransporterHost = proxyTransporterHost;
        return this;
    }

    public RECOVERY_TIME_OBJECTIVE_TYPE getRecoveryTimeObjectiveType() {
        return recoveryTimeObjectiveType;
    }

    public JobOptions setRecoveryTimeObjectiveType(RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType) {
        this.recoveryTimeObjectiveType = recoveryTimeObjectiveType;
        return this;
    }

    public Integer getRecoveryTimeObjective() {
        return recoveryTimeObjective;
    }

    public JobOptions setRecoveryTimeObjective(Integer recoveryTimeObjective) {
        this.recoveryTimeObjective = recoveryTimeObjective;
        return this;
    }

    public Boolean getEnabledLimitedTransporterLoad() {
        return enabledLimitedTransporterLoad;
    }

    public JobOptions setEnabledLimitedTransporterLoad(Boolean enabledLimitedTransporterLoad) {
        this.enabledLimitedTransporterLoad = enabledLimitedTransporterLoad;
        return this;
    }

    public Integer getLimitedTransporterLoad() {
        return limitedTransporterLoad;
    }

    public JobOptions setLimitedTransporterLoad(Integer limitedTransporterLoad) {
        this.limitedTransporterLoad = limitedTransporterLoad;
        return this;
    }

    public Integer getFoldersPerConcurrentTask() {
        return foldersPerConcurrentTask;
    }

    public JobOptions setFoldersPerConcurrentTask(Integer foldersPerConcurrentTask) {
        this.foldersPerConcurrentTask = foldersPerConcurrentTask;
        return this;
    }

    public Boolean getEnabledMultipleChannelsProcessing() {
        return enabledMultipleChannelsProcessing;
    }

    public JobOptions setEnabledMultipleChannelsProcessing(Boolean enabledMultipleChannelsProcessing) {
        this.enabledMultipleChannelsProcessing = enabledMultipleChannelsProcessing;
        return this;
    }

    public Integer getChannelsPerDisk() {
        return channelsPerDisk;
    }

    public JobOptions setChannelsPerDisk(Integer channelsPerDisk) {
        this.channelsPerDisk = channelsPerDisk;
        return this;
    }

    public TARGET_LOCATION_TYPE getTargetLocationType() {
        return targetLocationType;
    }

    public JobOptions setTargetLocationType(TARGET_LOCATION_TYPE targetLocationType) {
        this.targetLocationType = targetLocationType;
        return this;
    }

    public TAPE_APPENDING getTapeAppending() {
        return tapeAppending;
    }

    public JobOptions setTapeAppending(TAPE_APPENDING tapeAppending) {
        this.tapeAppending = tapeAppending;
        return this;
    }

    public ARCHIVED_LOG_BACKUP_MODE getArchivedLogBackupMode() {
        return archivedLogBackupMode;
    }

    public JobOptions setArchivedLogBackupMode(ARCHIVED_LOG_BACKUP_MODE archivedLogBackupMode) {
        this.archivedLogBackupMode = archivedLogBackupMode;
        return this;
    }

    public ARCHIVED_LOG_TRUNCATION_MODE getArchivedLogTruncationMode() {
        return archivedLogTruncationMode;
    }

    public JobOptions setArchivedLogTruncationMode(ARCHIVED_LOG_TRUNCATION_MODE archivedLogTruncationMode) {
        this.archivedLogTruncationMode = archivedLogTruncationMode;
        return this;
    }
    /**
     * Calls equals on the field, so archivedLogBackupMode must be set, as its non-nullable column
     * also expects. Returns true only for ALWAYS.
     */
    public boolean isArchivedLogBackupMode() {
        return archivedLogBackupMode.equals(ARCHIVED_LOG_BACKUP_MODE.ALWAYS);
    }

    /**
     * Same pattern for the truncation mode: true only for ALWAYS, and the field must be non-null.
     */
    public boolean isArchivedLogTruncationMode() {
        return archivedLogTruncationMode.equals(ARCHIVED_LOG_TRUNCATION_MODE.ALWAYS);
    }

    public BACKUP_FROM_STORAGE_SNAPSHOT_MODE getBackupFromStorageSnapshotMode() {
        return backupFromStorageSnapshotMode;
    }

    public JobOptions setBackupFromStorageSnapshotMode(BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode) {
        this.backupFromStorageSnapshotMode = backupFromStorageSnapshotMode;
        return this;
    }

    public TransporterPool getTransporterPool() {
        return transporterPool;
    }

    public JobOptions setTransporterPool(TransporterPool transporterPool) {
        this.transporterPool = transporterPool;
        return this;
    }

    /**
     * Any non-null pool, including an unloaded lazy proxy, counts as using a pool. The check does
     * not load it.
     */
    public boolean isUseTransporterPool() {
        return transporterPool != null;
    }

    public Boolean getEnabledTargetStorageMinimumFreeSpaceCheck() {
        return enabledTargetStorageMinimumFreeSpaceCheck;
    }

    public JobOptions setEnabledTargetStorageMinimumFreeSpaceCheck(Boolean enabledTargetStorageMinimumFreeSpaceCheck) {
        this.enabledTargetStorageMinimumFreeSpaceCheck = enabledTargetStorageMinimumFreeSpaceCheck;
        return this;
    }

    /**
     * Null-safe twin of getEnabledTargetStorageMinimumFreeSpaceCheck: null and FALSE both give
     * false.
     */
    public boolean isEnabledTargetStorageMinimumFreeSpaceCheck() {
        return enabledTargetStorageMinimumFreeSpaceCheck != null && enabledTargetStorageMinimumFreeSpaceCheck;
    }

    public Integer getTargetStorageMinimumFreeSpace() {
        return targetStorageMinimumFreeSpace;
    }

    public JobOptions setTargetStorageMinimumFreeSpace(Integer targetStorageMinimumFreeSpace) {
        this.targetStorageMinimumFreeSpace = targetStorageMinimumFreeSpace;
        return this;
    }

    public FREE_SPACE_TYPE getTargetStorageMinimumFreeSpaceType() {
        return targetStorageMinimumFreeSpaceType;
    }

    public JobOptions setTargetStorageMinimumFreeSpaceType(FREE_SPACE_TYPE targetStorageMinimumFreeSpaceType) {
        this.targetStorageMinimumFreeSpaceType = targetStorageMinimumFreeSpaceType;
        return this;
    }

    /**
     * Named like a boolean test but returns the Boolean object, so a null field comes back as null
     * rather than false.
     */
    public Boolean isProfilingEnabled() {
        return profilingEnabled;
    }

    public JobOptions setProfilingEnabled(Boolean profilingEnabled) {
        this.profilingEnabled = profilingEnabled;
        return this;
    }

    public Boolean getBackupGroupMailboxesFiles() {
        return backupGroupMailboxesFiles;
    }

    public JobOptions setBackupGroupMailboxesFiles(Boolean backupGroupMailboxesFiles) {
        this.backupGroupMailboxesFiles = backupGroupMailboxesFiles;
        return this;
    }

    public Boolean getBackupEmailMessages() {
        return backupEmailMessages;
    }

    public JobOptions setBackupEmailMessages(Boolean backupEmailMessages) {
        this.backupEmailMessages = backupEmailMessages;
        return this;
    }

    public Boolean getBackupCalendarEvents() {
        return backupCalendarEvents;
    }

    public JobOptions setBackupCalendarEvents(Boolean backupCalendarEvents) {
        this.backupCalendarEvents = backupCalendarEvents;
        return this;
    }

    public Boolean getBackupContacts() {
        return backupContacts;
    }

    public JobOptions setBackupContacts(Boolean backupContacts) {
        this.backupContacts = backupContacts;
        return this;
    }

    public Boolean getBackupOneNotes() {
        return backupOneNotes;
    }

    public JobOptions setBackupOneNotes(Boolean backupOneNotes) {
        this.backupOneNotes = backupOneNotes;
        return this;
    }

    public Boolean getBackupPublicFolders() {
        return backupPublicFolders;
    }

    public JobOptions setBackupPublicFolders(Boolean backupPublicFolders) {
        this.backupPublicFolders = backupPublicFolders;
        return this;
    }

    public Boolean getBackupInPlaceArchive() {
        return backupInPlaceArchive;
    }

    public JobOptions setBackupInPlaceArchive(Boolean backupInPlaceArchive) {
        this.backupInPlaceArchive = backupInPlaceArchive;
        return this;
    }

    public Boolean getBackupInPlaceHold() {
        return backupInPlaceHold;
    }

    public JobOptions setBackupInPlaceHold(Boolean backupInPlaceHold) {
        this.backupInPlaceHold = backupInPlaceHold;
        return this;
    }

    public Boolean getBackupLitigationHold() {
        return backupLitigationHold;
    }

    public JobOptions setBackupLitigationHold(Boolean backupLitigationHold) {
        this.backupLitigationHold = backupLitigationHold;
        return this;
    }

    public Integer getJobPriority() {
        return jobPriority;
    }

    public JobOptions setJobPriority(final Integer jobPriority) {
        this.jobPriority = jobPriority;
        return this;
    }

    public Long getScanServerId() {
        return scanServerId;
    }

    public JobOptions setScanServerId(final Long scanServerId) {
        this.scanServerId = scanServerId;
        return this;
    }

    public SCAN_TYPE getScanType() {
        return scanType;
    }

    public JobOptions setScanType(final SCAN_TYPE scanType) {
        this.scanType = scanType;
        return this;
    }

    public SCAN_MALWARE_DETECTION getScanMalwareDetection() {
        return scanMalwareDetection;
    }

    public JobOptions setScanMalwareDetection(final SCAN_MALWARE_DETECTION scanMalwareDetection) {
        this.scanMalwareDetection = scanMalwareDetection;
        return this;
    }

    public Integer getScanTimeout() {
        return scanTimeout;
    }

    public JobOptions setScanTimeout(final Integer scanTimeout) {
        this.scanTimeout = scanTimeout;
        return this;
    }

    public RealtimeReplicationJobRetention getRealtimeReplicationJobRetention() {
        return realtimeReplicationJobRetention;
    }

    /**
     * The link has no cascade, so a new retention object passed here must be persisted separately
     * before this entity is flushed.
     */
    public JobOptions setRealtimeReplicationJobRetention(
            final RealtimeReplicationJobRetention realtimeReplicationJobRetention) {
        this.realtimeReplicationJobRetention = realtimeReplicationJobRetention;
        return this;
    }

    public Boolean getEnableLimitDataStorageOnSourceHostPerVm() {
        return enableLimitDataStorageOnSourceHostPerVm;
    }

    public JobOptions setEnableLimitDataStorageOnSourceHostPerVm(final Boolean enableLimitDataStorageOnSourceHostPerVm) {
        this.enableLimitDataStorageOnSourceHostPerVm = enableLimitDataStorageOnSourceHostPerVm;
        return this;
    }

    public Integer getLimitDataStorageOnSourceHostPerVmValue() {
        return limitDataStorageOnSourceHostPerVmValue;
    }

    public JobOptions setLimitDataStorageOnSourceHostPerVmValue(final Integer limitDataStorageOnSourceHostPerVmValue) {
        this.limitDataStorageOnSourceHostPerVmValue = limitDataStorageOnSourceHostPerVmValue;
        return this;
    }

    public LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM getLimitDataStorageOnSourceHostPerVmType() {
        return limitDataStorageOnSourceHostPerVmType;
    }

    public JobOptions setLimitDataStorageOnSourceHostPerVmType(final LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM limitDataStorageOnSourceHostPerVmType) {
        this.limitDataStorageOnSourceHostPerVmType = limitDataStorageOnSourceHostPerVmType;
        return this;
    }

    public Boolean getRemoveJournalDisks() {
        return removeJournalDisks;
    }

    /**
     * Void setter, unlike most setters here, so it ends any setter chain.
     */
    public void setRemoveJournalDisks(final Boolean removeJournalDisks) {
        this.removeJournalDisks = removeJournalDisks;
    }

    public SCRIPT_TIMEOUT_TYPE getPreScriptTimeoutType() {
        return preScriptTimeoutType;
    }

    public JobOptions setPreScriptTimeoutType(final SCRIPT_TIMEOUT_TYPE preScriptTimeoutType) {
        this.preScriptTimeoutType = preScriptTimeoutType;
        return this;
    }

    public Long getPreScriptTimeoutInSecs() {
        return preScriptTimeoutInSecs;
    }

    public JobOptions setPreScriptTimeoutInSecs(final Long preScriptTimeoutInSecs) {
        this.preScriptTimeoutInSecs = preScriptTimeoutInSecs;
        return this;
    }

    public SCRIPT_TIMEOUT_TYPE getPostScriptTimeoutType() {
        return postScriptTimeoutType;
    }

    public JobOptions setPostScriptTimeoutType(final SCRIPT_TIMEOUT_TYPE postScriptTimeoutType) {
        this.postScriptTimeoutType = postScriptTimeoutType;
        return this;
    }

    public Long getPostScriptTimeoutInSecs() {
        return postScriptTimeoutInSecs;
    }

    public JobOptions setPostScriptTimeoutInSecs(final Long postScriptTimeoutInSecs) {
        this.postScriptTimeoutInSecs = postScriptTimeoutInSecs;
        return this;
    }

    public Boolean getCopyOneLatestOnly() {
        return copyOneLatestOnly;
    }

    public JobOptions setCopyOneLatestOnly(final Boolean copyOneLatestOnly) {
        this.copyOneLatestOnly = copyOneLatestOnly;
        return this;
    }

    /**
     * Enum constants are singletons, so != compares them exactly. NONE gives false, and NORMAL,
     * SOURCE_ENCRYPTION and TARGET_ENCRYPTION give true.
     */
    public boolean isUseBackupEncryption() {
        return backupEncryptionMode != BACKUP_ENCRYPTION.NONE;
    }

    public BACKUP_ENCRYPTION getBackupEncryptionMode() {
        return backupEncryptionMode;
    }

    public JobOptions setBackupEncryptionMode(BACKUP_ENCRYPTION backupEncryptionMode) {
        this.backupEncryptionMode = backupEncryptionMode;
        return this;
    }

    public BACKUP_ENCRYPTION getPreviousBackupEncryptionMode() {
        return previousBackupEncryptionMode;
    }

    /**
     * Plain store. Keeping the previous mode in step with the current one is left to callers.
     */
    public JobOptions setPreviousBackupEncryptionMode(BACKUP_ENCRYPTION previousBackupEncryptionMode) {
        this.previousBackupEncryptionMode = previousBackupEncryptionMode;
        return this;
    }

    public String getKmsKey() {
        return kmsKey;
    }

    public JobOptions setKmsKey(String kmsKey) {
        this.kmsKey = kmsKey;
        return this;
    }

    public Long getEncryptionPasswordId() {
        return encryptionPasswordId;
    }

    public JobOptions setEncryptionPasswordId(Long encryptionPasswordId) {
        this.encryptionPasswordId = encryptionPasswordId;
        return this;
    }

    public Long getPreviousEncryptionPasswordId() {
        return previousEncryptionPasswordId;
    }

    /**
     * Plain store of the previous password id, which toString does not print.
     */
    public JobOptions setPreviousEncryptionPasswordId(Long previousEncryptionPasswordId) {
        this.previousEncryptionPasswordId = previousEncryptionPasswordId;
        return this;
    }

    /**
     * Reports whether a configured retention count or the tracking mode disagrees with its Current
     * counterpart in a way that needs action. A count pair triggers only when its Current value is
     * set and the configured count is null or smaller: keepWeekCount 4 with keepWeekCountCurrent 6
     * returns true, while 6 with 4 does not, and a null Current skips the pair. Checks run over
     * maxSavepoint, day, week, month, year and immutable, then the tracking mode, and the method
     * returns at the first hit.
     */
    public boolean hasEditChanges() {
        // The null test on the Current value comes first, and the short-circuit || checks the
        // configured value for null before comparing, so both Integers are unboxed only when both
        // are set.
        if ((maxSavepointCountCurrent != null) && ((maxSavepointCount == null) || (maxSavepointCount < maxSavepointCountCurrent))) {
            return true;
        }
        // Same rule for the day pair: keepDayCount 7 with keepDayCountCurrent 10 returns true
        // here, while 10 with 7 falls through to the week check.
        if ((keepDayCountCurrent != null) && ((keepDayCount == null) || (keepDayCount < keepDayCountCurrent))) {
            return true;
        }
        if ((keepWeekCountCurrent != null) && ((keepWeekCount == null) || (keepWeekCount < keepWeekCountCurrent))) {
            return true;
        }
        if ((keepMonthCountCurrent != null) && ((keepMonthCount == null) || (keepMonthCount < keepMonthCountCurrent))) {
            return true;
        }
        if ((keepYearCountCurrent != null) && ((keepYearCount == null) || (keepYearCount < keepYearCountCurrent))) {
            return true;
        }
        // Last count pair. If none of the six pairs triggered, the result depends only on the
        // tracking-mode comparison below.
        if ((keepImmutableCountCurrent != null) && ((keepImmutableCount == null) || (keepImmutableCount < keepImmutableCountCurrent))) {
            return true;
        }
        // equals is called on differentialTrackingMode, so that field must be non-null. A null
        // Current compares unequal and gives true, and two equal modes give false.
        return (!differentialTrackingMode.equals(differentialTrackingModeCurrent));
    }

    public void applyEditChanges() {
        throw new FeatureNotSupportedException();
    }


    /**
     * Multi-line dump with one field per line. Lists go through StringUtils.join with a comma,
     * which returns null for a null list, so that line reads null. The lazy associations are
     * concatenated directly, so on Hibernate proxies this may load them. Fields such as
     * useInstalledVmAgents, copyOneLatestOnly, foldersPerConcurrentTask, the scan settings, the
     * per-VM storage limit and previousEncryptionPasswordId are not printed.
     */
    @Override
    public String toString() {
        // The archived-log modes, backupFromStorageSnapshotMode and the retention link are guarded
        // so that null prints as an empty string, unlike the other fields, which print null. A
        // null kmsKey prints as null and any other value prints as four asterisks.
        return "JobOptions{" +
                "\nid=" + id +
                ",\n namingType=" + namingType +
                ",\n savepointRetentionMode=" + savepointRetentionMode +
                ",\n maxSavepointCount=" + maxSavepointCount +
                ",\n maxSavepointCountCurrent=" + maxSavepointCountCurrent +
                ",\n keepDayCount=" + keepDayCount +
                ",\n keepDayCountCurrent=" + keepDayCountCurrent +
                ",\n keepWeekCount=" + keepWeekCount +
                ",\n keepWeekCountCurrent=" + keepWeekCountCurrent +
                ",\n keepMonthCount=" + keepMonthCount +
                ",\n keepMonthCountCurrent=" + keepMonthCountCurrent +
                ",\n keepYearCount=" + keepYearCount +
                ",\n keepYearCountCurrent=" + keepYearCountCurrent +
                ",\n keepImmutableCount=" + keepImmutableCount +
                ",\n keepImmutableCountCurrent=" + keepImmutableCountCurrent +
                ",\n applicationAwareMode=" + applicationAwareMode +
                ",\n applicationAwareAgentMode=" + applicationAwareAgentMode +
                ",\n encryptionMode=" + encryptionMode +
                ",\n networkAccelerationMode=" + networkAccelerationMode +
                ",\n thinDiskMode=" + thinDiskMode +
                ",\n ebsVolumeMode=" + ebsVolumeMode +
                ",\n temporaryVolumeType=" + temporaryVolumeType +
                ",\n differentialTrackingMode=" + differentialTrackingMode +
                ",\n differentialTrackingModeCurrent=" + differentialTrackingModeCurrent +
                ",\n differentialTrackingFallbackMode=" + differentialTrackingFallbackMode +
                ",\n differentialTrackingFallbackBehavior=" + differentialTrackingFallbackBehavior +
                ",\n sendReports=" + sendReports +
                ",\n recipientList='" + recipientList + '\'' +
                ",\n powerVmsOn=" + powerVmsOn +
                ",\n generateMac=" + generateMac +
                ",\n recoveryType=" + recoveryType +
                ",\n powerSourceVmsOff=" + powerSourceVmsOff +
                ",\n transporterMode=" + transporterMode +
                ",\n preScriptExecutionMode=" + preScriptExecutionMode +
                ",\n preScriptExecutionPath='" + preScriptExecutionPath + '\'' +
                ",\n preScriptBehavior=" + preScriptBehavior +
                ",\n preScriptErrorMode=" + preScriptErrorMode +
                ",\n postScriptExecutionMode=" + postScriptExecutionMode +
                ",\n postScriptExecutionPath='" + postScriptExecutionPath + '\'' +
                ",\n postScriptBehavior=" + postScriptBehavior +
                ",\n postScriptErrorMode=" + postScriptErrorMode +
                ",\n exchangeLogTruncationMode=" + exchangeLogTruncationMode +
                ",\n sqlLogTruncationMode=" + sqlLogTruncationMode +
                ",\n fileIndexing=" + fileIndexing +
                ",\n transporterPool=" + transporterPool +
                ",\n transporterType=" + transporterType +
                ",\n replacementTransporterMode=" + replacementTransporterMode +
                ",\n sourceReplacementTransporterMode=" + sourceReplacementTransporterMode +
                ",\n targetReplacementTransporterMode=" + targetReplacementTransporterMode +
                ",\n sourceTransporterHost=" + sourceTransporterHost +
                ",\n targetTransporterHost=" + targetTransporterHost +
                ",\n sourceReplacementTransporterHost=" + sourceReplacementTransporterHost +
                ",\n targetReplacementTransporterHost=" + targetReplacementTransporterHost +
                ",\n transporterMapping=" + StringUtils.join(transporterMapping, ",") +
                ",\n vmVerificationType=" + vmVerificationType +
                ",\n skipUnusedBlocks=" + skipUnusedBlocks +
                ",\n skipSwapFilePartitions=" + skipSwapFilesPartitions +
                ",\n vmVerificationTargetVid='" + vmVerificationTargetVid + '\'' +
                ",\n vmVerificationStorageVid='" + vmVerificationStorageVid + '\'' +
                ",\n vmVerificationStoragePath='" + vmVerificationStoragePath + '\'' +
                ",\n vmVerificationRto=" + vmVerificationRto +
                ",\n vmVerificationLimit=" + vmVerificationLimit +
                ",\n vmVerificationDelay=" + vmVerificationDelay +
                ",\n vmVerificationDiscard=" + vmVerificationDiscard +
                ",\n excludedVid=" + StringUtils.join(excludedVid, ",") +
                ",\n reIpMode=" + reIpMode +
                ",\n reIpRuleVidList=" + StringUtils.join(reIpRuleVidList, ",") +
                ",\n networkMappingMode=" + networkMappingMode +
                ",\n networkMappingVidList=" + StringUtils.join(networkMappingVidList, ",") +
                ",\n fullBackupRunSettingsType=" + fullBackupRunSettingsType +
                ",\n fullBackupDayOfWeek=" + fullBackupDayOfWeek +
                ",\n fullBackupDayOfMonth=" + fullBackupDayOfMonth +
                ",\n fullBackupMode=" + fullBackupMode +
                ",\n fullBackupEveryJobRuns=" + fullBackupEveryJobRuns +
                ",\n runFullOnPreFullFailed=" + runFullOnPreFullFailed +
                ",\n proxyTransporterHost=" + proxyTransporterHost +
                ",\n recoveryTimeObjectiveType=" + recoveryTimeObjectiveType +
                ",\n recoveryTimeObjective=" + recoveryTimeObjective +
                ",\n enabledLimitedTransporterLoad=" + enabledLimitedTransporterLoad +
                ",\n limitedTransporterLoad=" + limitedTransporterLoad +
                ",\n enabledMultipleChannelsProcessing=" + enabledMultipleChannelsProcessing +
                ",\n channelsPerDisk=" + channelsPerDisk +
                ",\n targetLocationType=" + targetLocationType +
                ",\n tapeAppending=" + tapeAppending +
                ",\n archivedLogBackupMode=" + (archivedLogBackupMode != null ? archivedLogBackupMode.toString() : "") +
                ",\n archivedLogTruncationMode=" + (archivedLogTruncationMode != null ? archivedLogTruncationMode.toString() : "") +
                ",\n backupFromStorageSnapshotMode=" + (backupFromStorageSnapshotMode != null ? backupFromStorageSnapshotMode.toString() : "") +
                ",\n mapNewSourceItem=" + mapNewSourceItem +
                ",\n profilingEnabled=" + profilingEnabled +
                ",\n enabledTargetStorageMinimumFreeSpaceCheck=" + enabledTargetStorageMinimumFreeSpaceCheck +
                ",\n targetStorageMinimumFreeSpace=" + targetStorageMinimumFreeSpace +
                ",\n targetStorageMinimumFreeType=" + targetStorageMinimumFreeSpaceType +
                ",\n backupGroupMailboxesFiles=" + backupGroupMailboxesFiles +
                ",\n backupEmailMessages=" + backupEmailMessages +
                ",\n backupCalendarEvents=" + backupCalendarEvents +
                ",\n backupContacts=" + backupContacts +
                ",\n backupOneNotes=" + backupOneNotes +
                ",\n backupPublicFolders=" + backupPublicFolders +
                ",\n backupInPlaceArchive=" + backupInPlaceArchive +
                ",\n backupInPlaceHold=" + backupInPlaceHold +
                ",\n backupLitigationHold=" + backupLitigationHold +
                ",\n jobPriority=" + jobPriority +
                ",\n realtimeReplicationJobRetention=" + (realtimeReplicationJobRetention != null ? realtimeReplicationJobRetention.toString() : "") +
                ",\n removeJournalDisks=" + removeJournalDisks +
                ",\n useBackupEncryption=" + backupEncryptionMode +
                ",\n previousBackupEncryptionMode=" + previousBackupEncryptionMode +
                // the key itself is never printed
                ",\n kmsKey=" + (kmsKey != null ? "****" : null) +
                ",\n encryptionPasswordId=" + encryptionPasswordId +
                "\n}";
    }
 
}
