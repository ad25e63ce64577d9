/*
 * Lists the reasons a lock can be taken for, as one enum nested in a class that cannot be
 * instantiated. Each constant carries a string value that is spelled independently of its name.
 * LockService accepts these constants as the reason argument of its lock, refresh and
 * replaceTimedLock methods.
 */
package com.company.product.services.util.lock;

import lombok.Getter;

/**
 * Constants related to lock service
 *
 */
public final class LockingConstants {

    /**
     * Private and empty, so the class only serves as a namespace for the nested enum.
     */
    private LockingConstants() {

    }

    /**
     * name() and value differ in more than letter case: SELF_HEALING gives "selfhealing" and
     * APPLY_ICT gives "applyict", so Enum.valueOf cannot turn a value string back into a constant.
     * Inserting a constant mid-list shifts ordinal() of every later one, while names and values
     * stay the same.
     */
    public enum LOCK_REASON {

        /**
         * General action reasons open the list; most later constants name a specific job run or an
         * operation on repositories, backup objects, savepoints, transporters, tape devices or
         * bare metal recovery.
         */
        CREATE("create"),
        IMPORT("import"),
        EDIT("edit"),
        DELETE("delete"),
        ENABLE("enable"),
        DISABLE("disable"),
        REFRESH("refresh"),
        DISCOVER("discover"),
        ROLLBACK("rollback"),
        SEND("send"),
        RUN("run"),
        BACKUP_JOB_RUN("backupJobRun"),
        REPLICATION_JOB_RUN("replicationJobRun"),
        REAL_TIME_REPLICATION_JOB_RUN("realtimeReplicationJobRun"),
        BACKUP_COPY_JOB_RUN("backupCopyJobRun"),
        RECOVERY_JOB_RUN("recoveryJobRun"),
        REPLICA_FAILOVER_JOB_RUN("replicaFailoverJobRun"),
        REALTIME_REPLICA_FAILOVER_JOB_RUN("realtimeReplicaFailoverJobRun"),
        REPLICA_FAILBACK_JOB_RUN("replicaFailbackJobRun"),
        /**
         * The value "flashvmBoot" does not follow from the name FLASH_BOOT.
         */
        FLASH_BOOT("flashvmBoot"),
        SITE_RECOVERY_ACTION("siteRecoveryAction"),
        GRANULAR_RECOVERY("granularRecovery"),
        APPLY_ICT("applyict"),
        REMOVE_TRANSPORTER_INFO("removeTransporterInfo"),
        MERGE_ESX("mergeEsx"),
        /**
         * The value uses a singular "Vm" and adds "JobRun", unlike the constant name.
         */
        RECOVERY_VMS_FROM_TAPE("recoveryVmFromTapeJobRun"),
        RECOVERY_BACKUPS_FROM_TAPE("recoveryBackupFromTapeJobRun"),
        EDIT_RUNNING_JOB("editRunningJob"),
        BARE_METAL_RECOVERY("bareMetalRecovery"),
        MERGE_JOB("mergeJob"),
        ADD_EXISTING_REPOSITORY("addExistingRepository"),
        EDIT_BACKUP_REPOSITORY("editBackupRepository"),
        DELETE_BACKUP_REPOSITORY("deleteBackupRepository"),
        REFRESH_BACKUP_REPOSITORY("refreshBackupRepository"),
        DISCOVER_BACKUP_REPOSITORY("discoverBackupRepository"),
        ASSIGN_BACKUP_REPOSITORY("assignBackupRepository"),
        ATTACH("attach"),
        DETACH("detach"),
        SELF_HEALING("selfhealing"),
        BACKUP_VERIFICATION("backupVerification"),
        SPACE_RECLAIM("spaceReclaim"),
        REPAIR("repair"),
        RESIZE("resize"),
        CREATE_BACKUP_OBJECT("createBackupObject"),
        REFRESH_BACKUP_OBJECT("refreshBackupObject"),
        DELETE_BACKUP_OBJECT("deleteBackupObject"),
        APPLY_RETENTION("applyRetention"),
        BACKUP_OBJECT_VERIFICATION("backupObjectVerification"),
        REPAIR_BACKUP_OBJECT("repairBackupObject"),
        CREATE_SAVEPOINT("createSavepoint"),
        DELETE_SAVEPOINT("deleteSavepoint"),
        LOCK_SAVEPOINT("lockSavepoint"),
        EDIT_SAVEPOINT_METADATA("editSavepointMetadata"),
        DEPLOY_TRANSPORTER("deployTransporter"),
        EDIT_TRANSPORTER("editTransporter"),
        DELETE_TRANSPORTER("deleteTransporter"),
        DISCOVER_TRANSPORTER("discoverTransporter"),
        START_TRANSPORTER("startTransporter"),
        STOP_TRANSPORTER("stopTransporter"),
        UPGRADE_TRANSPORTER("upgradeTransporter"),
        CHANGE_TRANSPORTER_PORT("changeTransporterPort"),
        CHECK_TRANSPORTER_AVAILABILITY("checkTransporterAvailability"),
        COLLECT_TRANSPORTER_LOGS("collectTransporterLogs"),
        COLLECT_TRANSPORTER_REPOSITORY_METADATA("collectTransporterRepositoryMetadata"),
        INJECT_KEY("injectKeyTransporter"),
        EXPORT_BACKUP("exportBackup"),
        AGENT_SESSION("agentSession"),
        BACKUP_SYSTEM("backupSystem"),
        METHOD_INVOCATION_RATE_LIMIT("methodInvocationRateLimit"),
        DISCOVER_TAPE_DEVICE("discoverTapeDevice"),
        REFRESH_TAPE_DEVICE("refreshTapeDevice"),
        EDIT_TAPE_DEVICE("editTapeDevice"),
        DELETE_TAPE_DEVICE("deleteTapeDevice"),
        ATTACH_TAPE_DEVICE("attachTapeDevice"),
        DETACH_TAPE_DEVICE("detachTapeDevice"),
        SCAN_TAPE_CARTRIDGE("scanTapeCartridge"),
        CHANGE_SLOT_TAPE_CARTRIDGE("changeSlotTapeCartridge"),
        LOAD_TAPE_CARTRIDGE("loadTapeCartridge"),
        UNLOAD_TAPE_CARTRIDGE("unloadTapeCartridge"),
        ERASE_TAPE_CARTRIDGE("eraseTapeCartridge"),
        MARK_AS_FREE_TAPE_CARTRIDGE("markAsFreeTapeCartridge"),
        INIT_TAPE_CARTRIDGE("initTapeCartridge"),
        CLEAN_DRIVE("cleanDrive"),
        BMR_CHECK_CONNECTION("bmrCheckConnection"),
        BMR_CHECK_PATH("bmrCheckPath"),
        BMR_CREATE_BOOTABLE_MEDIA("bmrCreateBootableMedia"),
        SETUP_RTR_SERVICE("setupRtrService"),
        GET_NOTIFICATION("getNotification"),
        GET_EVENT("getEvent"),
        SEARCH_FILE_INDEXING("searchFileIndexing"),
        LOCK_FEDERATED_REPOSITORY_MEMBER("lockFederatedRepositoryMember"),
        MIGRATE_FEDERATED_REPOSITORY_MEMBER("migrateFederatedRepositoryMember"),
        MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT("migrateFederatedRepositoryBackupObject"),
        DEPLOY_JOURNAL_SERVICE("deployJournalService"),
        TENANT_DATA_COLLECTION("tenantDataCollection"),
        ACCEPT_ACTIVE_TRANSPORTER_PENDING("acceptActiveTransporterPending"),
        /**
         * The semicolon ends the constant list; it is required because a field and a constructor
         * follow.
         */
        PRODUCT_REGISTRATION("productRegistration");

        /**
         * Lombok generates a public getValue() for this package-private final field.
         */
        @Getter
        final String value;

        /**
         * Enum constructors are implicitly private; this runs once per constant when the enum
         * class is initialized.
         */
        LOCK_REASON(String value) {
            this.value = value;
        }
    }


}
