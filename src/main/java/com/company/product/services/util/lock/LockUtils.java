/*
 * Turns lock outcomes into either the unchanged result or a LockServiceException, and into
 * localized text that names what is blocking a lock. Two static maps give each LOCK_REASON a
 * message key: a short one and a long one that is filled with the blocking owner's name.
 * getLocalizedReasonText is the only reader of both maps, and it throws
 * FeatureNotSupportedException for a reason missing from the map it reads. The assertLocked
 * overloads, getBlockingActivity and getShortBlockingActivity pass the returned key to Lang.get,
 * so any reason that can reach them needs an entry in each map they read. The class keeps no
 * mutable state; its static final fields are built once when the class loads.
 */
package com.company.product.services.util.lock;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.Lock;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.CollectionUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Provide utility methods for Locking based actions.
 */
public class LockUtils {

  /**
   * Text returned when no blocking activity can be named. Lang.get runs once, at class
   * initialisation, so every later call reuses the text Lang gave at that moment rather than
   * looking it up again.
   */
  private static final String NA = Lang.get("common.na");

  /**
   * Short message key for each reason, read by getLocalizedReasonText when longText is false. Its
   * text is used on its own, with no owner name: in assertLocked's type-based message, in
   * getShortBlockingActivity, and as getBlockingActivity's last fallback before NA. A reason with
   * no entry here makes those paths throw FeatureNotSupportedException. A new LOCK_REASON that can
   * block a lock therefore needs a line here as well as in the long map.
   */
  private static final Map<LOCK_REASON, String> LOCK_TO_TITLE_KEY = CollectionUtils.map(
    LOCK_REASON.CREATE, "common.lock.reason.activity.create",
    LOCK_REASON.IMPORT, "common.lock.reason.activity.import",
    LOCK_REASON.EDIT, "common.lock.reason.activity.edit",
    LOCK_REASON.DELETE, "common.lock.reason.activity.delete",
    LOCK_REASON.ENABLE, "common.lock.reason.activity.enable",
    LOCK_REASON.DISABLE, "common.lock.reason.activity.disable",
    LOCK_REASON.REFRESH, "common.lock.reason.activity.refresh",
    LOCK_REASON.DISCOVER, "common.lock.reason.activity.discover",
    LOCK_REASON.ROLLBACK, "common.lock.reason.activity.rollback",
    LOCK_REASON.SEND, "common.lock.reason.activity.send",
    LOCK_REASON.RUN, "common.lock.reason.activity.run",
    LOCK_REASON.BACKUP_JOB_RUN, "common.lock.reason.activity.backupJobRun",
    LOCK_REASON.REPLICATION_JOB_RUN, "common.lock.reason.activity.replicationJobRun",
    LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN, "common.lock.reason.activity.real.time.replicationJobRun",
    LOCK_REASON.BACKUP_COPY_JOB_RUN, "common.lock.reason.activity.backupCopyJobRun",
    LOCK_REASON.RECOVERY_JOB_RUN, "common.lock.reason.activity.recoveryJobRun",
    LOCK_REASON.BARE_METAL_RECOVERY, "common.lock.reason.activity.bmrRun",
    LOCK_REASON.REPLICA_FAILOVER_JOB_RUN,  "common.lock.reason.activity.replicaFailoverJobRun",
    LOCK_REASON.REALTIME_REPLICA_FAILOVER_JOB_RUN,  "common.lock.reason.activity.realtimeReplicaFailoverJobRun",
    LOCK_REASON.REPLICA_FAILBACK_JOB_RUN,  "common.lock.reason.activity.replicaFailbackJobRun",
    LOCK_REASON.FLASH_BOOT, "common.lock.reason.activity.flashvmBoot",
    LOCK_REASON.SITE_RECOVERY_ACTION, "common.lock.reason.activity.siteRecoveryAction",
    LOCK_REASON.GRANULAR_RECOVERY, "common.lock.reason.activity.granularRecovery",
    LOCK_REASON.APPLY_ICT, "common.lock.reason.activity.applyict",
    LOCK_REASON.REMOVE_TRANSPORTER_INFO, "common.lock.reason.activity.removeTransporterInfo",
    LOCK_REASON.MERGE_ESX, "common.lock.reason.activity.mergeEsx",
    LOCK_REASON.RECOVERY_VMS_FROM_TAPE, "common.lock.reason.activity.recoveryVmFromTapeJobRun",
    LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE, "common.lock.reason.activity.recoveryBackupFromTapeJobRun",
    LOCK_REASON.EDIT_RUNNING_JOB, "common.lock.reason.activity.editRunningJob",
    LOCK_REASON.MERGE_JOB, "common.lock.reason.activity.mergeJob",
    LOCK_REASON.ADD_EXISTING_REPOSITORY, "common.lock.reason.activity.addExistingRepository",
    LOCK_REASON.EDIT_BACKUP_REPOSITORY, "common.lock.reason.activity.editBackupRepository",
    LOCK_REASON.DELETE_BACKUP_REPOSITORY, "common.lock.reason.activity.deleteBackupRepository",
    LOCK_REASON.REFRESH_BACKUP_REPOSITORY, "common.lock.reason.activity.refreshBackupRepository",
    LOCK_REASON.DISCOVER_BACKUP_REPOSITORY, "common.lock.reason.activity.discoverBackupRepository",
    LOCK_REASON.ATTACH, "common.lock.reason.activity.attach",
    LOCK_REASON.DETACH, "common.lock.reason.activity.detach",
    LOCK_REASON.SELF_HEALING, "common.lock.reason.activity.selfhealing",
    LOCK_REASON.BACKUP_VERIFICATION, "common.lock.reason.activity.backupVerification",
    LOCK_REASON.SPACE_RECLAIM, "common.lock.reason.activity.spaceReclaim",
    LOCK_REASON.REPAIR, "common.lock.reason.activity.repair",
    LOCK_REASON.RESIZE, "common.lock.reason.activity.resize",
    LOCK_REASON.CREATE_BACKUP_OBJECT, "common.lock.reason.activity.createBackupObject",
    LOCK_REASON.REFRESH_BACKUP_OBJECT, "common.lock.reason.activity.refreshBackupObject",
    LOCK_REASON.DELETE_BACKUP_OBJECT, "common.lock.reason.activity.deleteBackupObject",
    LOCK_REASON.APPLY_RETENTION, "common.lock.reason.activity.applyRetention",
    LOCK_REASON.BACKUP_OBJECT_VERIFICATION, "common.lock.reason.activity.backupObjectVerification",
    LOCK_REASON.REPAIR_BACKUP_OBJECT, "common.lock.reason.activity.backupObjectRepair",
    LOCK_REASON.CREATE_SAVEPOINT, "common.lock.reason.activity.createSavepoint",
    LOCK_REASON.DELETE_SAVEPOINT, "common.lock.reason.activity.deleteSavepoint",
    LOCK_REASON.LOCK_SAVEPOINT, "common.lock.reason.activity.lockSavepoint",
    LOCK_REASON.EDIT_SAVEPOINT_METADATA, "common.lock.reason.activity.editSavepointMetadata",
    LOCK_REASON.DEPLOY_TRANSPORTER, "common.lock.reason.activity.deployTransporter",
    LOCK_REASON.EDIT_TRANSPORTER, "common.lock.reason.activity.editTransporter",
    LOCK_REASON.DELETE_TRANSPORTER, "common.lock.reason.activity.deleteTransporter",
    LOCK_REASON.DISCOVER_TRANSPORTER, "common.lock.reason.activity.discoverTransporter",
    LOCK_REASON.START_TRANSPORTER, "common.lock.reason.activity.startTransporter",
    LOCK_REASON.STOP_TRANSPORTER, "common.lock.reason.activity.stopTransporter",
    LOCK_REASON.UPGRADE_TRANSPORTER, "common.lock.reason.activity.upgradeTransporter",
    LOCK_REASON.CHANGE_TRANSPORTER_PORT, "common.lock.reason.activity.changeTransporterPort",
    LOCK_REASON.CHECK_TRANSPORTER_AVAILABILITY, "common.lock.reason.activity.checkTransporterAvailability",
    LOCK_REASON.COLLECT_TRANSPORTER_LOGS, "common.lock.reason.activity.collectTransporterLogs",
    LOCK_REASON.COLLECT_TRANSPORTER_REPOSITORY_METADATA, "common.lock.reason.activity.collectTransporterRepositoryMetadata",
    LOCK_REASON.INJECT_KEY,               "common.lock.reason.activity.injectKey",
    LOCK_REASON.EXPORT_BACKUP, "common.lock.reason.activity.exportBackup",
    LOCK_REASON.AGENT_SESSION, "common.lock.reason.activity.agentSession",
    LOCK_REASON.BACKUP_SYSTEM, "common.lock.reason.activity.backupSystem",
    LOCK_REASON.METHOD_INVOCATION_RATE_LIMIT, "common.lock.reason.activity.methodInvocationRateLimit",
    LOCK_REASON.DISCOVER_TAPE_DEVICE, "common.lock.reason.activity.discoverTapeDevice",
    LOCK_REASON.REFRESH_TAPE_DEVICE, "common.lock.reason.activity.discoverTapeDevice",
    LOCK_REASON.EDIT_TAPE_DEVICE, "common.lock.reason.activity.editTapeDevice",
    LOCK_REASON.DELETE_TAPE_DEVICE, "common.lock.reason.activity.deleteTapeDevice",
    LOCK_REASON.ATTACH_TAPE_DEVICE, "common.lock.reason.activity.attachTapeDevice",
    LOCK_REASON.DETACH_TAPE_DEVICE, "common.lock.reason.activity.detachTapeDevice",
    LOCK_REASON.SCAN_TAPE_CARTRIDGE, "common.lock.reason.activity.scanTapeCartridge",
    LOCK_REASON.CHANGE_SLOT_TAPE_CARTRIDGE, "common.lock.reason.activity.changeSlotTapeCartridge",
    LOCK_REASON.LOAD_TAPE_CARTRIDGE, "common.lock.reason.activity.loadTapeCartridge",
    LOCK_REASON.UNLOAD_TAPE_CARTRIDGE, "common.lock.reason.activity.unloadTapeCartridge",
    LOCK_REASON.ERASE_TAPE_CARTRIDGE, "common.lock.reason.activity.eraseTapeCartridge",
    LOCK_REASON.MARK_AS_FREE_TAPE_CARTRIDGE, "common.lock.reason.activity.markAsFreeTapeCartridge",
    LOCK_REASON.INIT_TAPE_CARTRIDGE, "common.lock.reason.activity.initTapeCartridge",
    LOCK_REASON.CLEAN_DRIVE, "common.lock.reason.activity.cleanDrive",
    LOCK_REASON.BMR_CHECK_CONNECTION, "common.lock.reason.activity.bmr.check.connection",
    LOCK_REASON.BMR_CHECK_PATH, "common.lock.reason.activity.bmr.check.path",
    LOCK_REASON.BMR_CREATE_BOOTABLE_MEDIA, "common.lock.reason.activity.bmr.create.media",
    LOCK_REASON.SEARCH_FILE_INDEXING, "common.lock.reason.activity.search.file.indexing",
    LOCK_REASON.LOCK_FEDERATED_REPOSITORY_MEMBER, "common.lock.reason.activity.federated.repository.lock.member",
    LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_MEMBER, "common.lock.reason.activity.migrateRepositoryMember",
    LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT, "common.lock.reason.activity.migrateBackupObject",
    LOCK_REASON.TENANT_DATA_COLLECTION, "common.lock.reason.activity.tenantDataCollection",
    LOCK_REASON.DEPLOY_JOURNAL_SERVICE, "common.lock.reason.activity.deploy.journal.service",
    LOCK_REASON.ACCEPT_ACTIVE_TRANSPORTER_PENDING, "common.lock.reason.activity.acceptActiveTransporter");


  /**
   * Long message key for each reason, read when longText is true. getBlockingActivity calls
   * Lang.get with one of these keys plus the resolved entity name or the owner's recorded name as
   * an argument, so these are the texts that name who holds the lock. The entries match the short
   * map reason for reason. Keeping both maps in step stops a reason from working in one path and
   * throwing in the other.
   */
  private static final Map<LOCK_REASON, String> LOCK_TO_LONG_TITLE_KEY = CollectionUtils.map(
      LOCK_REASON.CREATE, "common.lock.reason.activity.create.long",
      LOCK_REASON.IMPORT, "common.lock.reason.activity.import.long",
      LOCK_REASON.EDIT, "common.lock.reason.activity.edit.long",
      LOCK_REASON.DELETE, "common.lock.reason.activity.delete.long",
      LOCK_REASON.ENABLE, "common.lock.reason.activity.enable.long",
      LOCK_REASON.DISABLE, "common.lock.reason.activity.disable.long",
      LOCK_REASON.REFRESH, "common.lock.reason.activity.refresh.long",
      LOCK_REASON.DISCOVER, "common.lock.reason.activity.discover.long",
      LOCK_REASON.ROLLBACK, "common.lock.reason.activity.rollback.long",
      LOCK_REASON.SEND, "common.lock.reason.activity.send.long",
      LOCK_REASON.RUN, "common.lock.reason.activity.run.long",
      LOCK_REASON.BACKUP_JOB_RUN, "common.lock.reason.activity.backupJobRun.long",
      LOCK_REASON.REPLICATION_JOB_RUN, "common.lock.reason.activity.replicationJobRun.long",
      LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN, "common.lock.reason.activity.real.time.replicationJobRun.long",
      LOCK_REASON.BACKUP_COPY_JOB_RUN, "common.lock.reason.activity.backupCopyJobRun.long",
      LOCK_REASON.RECOVERY_JOB_RUN, "common.lock.reason.activity.recoveryJobRun.long",
      LOCK_REASON.BARE_METAL_RECOVERY, "common.lock.reason.activity.bmrRun.long",
      LOCK_REASON.REPLICA_FAILOVER_JOB_RUN, "common.lock.reason.activity.replicaFailoverJobRun.long",
      LOCK_REASON.REALTIME_REPLICA_FAILOVER_JOB_RUN,  "common.lock.reason.activity.realtimeReplicaFailoverJobRun.long",
      LOCK_REASON.REPLICA_FAILBACK_JOB_RUN,  "common.lock.reason.activity.replicaFailbackJobRun.long",
      LOCK_REASON.FLASH_BOOT, "common.lock.reason.activity.flashvmBoot.long",
      LOCK_REASON.SITE_RECOVERY_ACTION, "common.lock.reason.activity.siteRecoveryAction.long",
      LOCK_REASON.GRANULAR_RECOVERY, "common.lock.reason.activity.granularRecovery.long",
      LOCK_REASON.APPLY_ICT, "common.lock.reason.activity.applyict.long",
      LOCK_REASON.REMOVE_TRANSPORTER_INFO, "common.lock.reason.activity.removeTransporterInfo.long",
      LOCK_REASON.MERGE_ESX, "common.lock.reason.activity.mergeEsx.long",
      LOCK_REASON.RECOVERY_VMS_FROM_TAPE, "common.lock.reason.activity.recoveryVmFromTapeJobRun.long",
      LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE, "common.lock.reason.activity.recoveryBackupFromTapeJobRun.long",
      LOCK_REASON.EDIT_RUNNING_JOB, "common.lock.reason.activity.editRunningJob.long",
      LOCK_REASON.MERGE_JOB, "common.lock.reason.activity.mergeJob.long",
      LOCK_REASON.ADD_EXISTING_REPOSITORY, "common.lock.reason.activity.addExistingRepository.long",
      LOCK_REASON.EDIT_BACKUP_REPOSITORY, "common.lock.reason.activity.editBackupRepository.long",
      LOCK_REASON.DELETE_BACKUP_REPOSITORY, "common.lock.reason.activity.deleteBackupRepository.long",
      LOCK_REASON.REFRESH_BACKUP_REPOSITORY, "common.lock.reason.activity.refreshBackupRepository.long",
      LOCK_REASON.DISCOVER_BACKUP_REPOSITORY, "common.lock.reason.activity.discoverBackupRepository.long",
      LOCK_REASON.ATTACH, "common.lock.reason.activity.attach.long",
      LOCK_REASON.DETACH, "common.lock.reason.activity.detach.long",
      LOCK_REASON.SELF_HEALING, "common.lock.reason.activity.selfhealing.long",
      LOCK_REASON.BACKUP_VERIFICATION, "common.lock.reason.activity.backupVerification.long",
      LOCK_REASON.SPACE_RECLAIM, "common.lock.reason.activity.spaceReclaim.long",
      LOCK_REASON.REPAIR, "common.lock.reason.activity.repair.long",
      LOCK_REASON.RESIZE, "common.lock.reason.activity.resize.long",
      LOCK_REASON.CREATE_BACKUP_OBJECT, "common.lock.reason.activity.createBackupObject.long",
      LOCK_REASON.REFRESH_BACKUP_OBJECT, "common.lock.reason.activity.refreshBackupObject.long",
      LOCK_REASON.DELETE_BACKUP_OBJECT, "common.lock.reason.activity.deleteBackupObject.long",
      LOCK_REASON.APPLY_RETENTION, "common.lock.reason.activity.applyRetention.long",
      LOCK_REASON.BACKUP_OBJECT_VERIFICATION, "common.lock.reason.activity.backupObjectVerification.long",
      LOCK_REASON.REPAIR_BACKUP_OBJECT, "common.lock.reason.activity.backupObjectRepair.long",
      LOCK_REASON.CREATE_SAVEPOINT, "common.lock.reason.activity.createSavepoint.long",
      LOCK_REASON.DELETE_SAVEPOINT, "common.lock.reason.activity.deleteSavepoint.long",
      LOCK_REASON.LOCK_SAVEPOINT, "common.lock.reason.activity.lockSavepoint.long",
      LOCK_REASON.EDIT_SAVEPOINT_METADATA, "common.lock.reason.activity.editSavepointMetadata.long",
      LOCK_REASON.DEPLOY_TRANSPORTER, "common.lock.reason.activity.deployTransporter.long",
      LOCK_REASON.EDIT_TRANSPORTER, "common.lock.reason.activity.editTransporter.long",
      LOCK_REASON.DELETE_TRANSPORTER, "common.lock.reason.activity.deleteTransporter.long",
      LOCK_REASON.DISCOVER_TRANSPORTER, "common.lock.reason.activity.discoverTransporter.long",
      LOCK_REASON.START_TRANSPORTER, "common.lock.reason.activity.startTransporter.long",
      LOCK_REASON.STOP_TRANSPORTER, "common.lock.reason.activity.stopTransporter.long",
      LOCK_REASON.UPGRADE_TRANSPORTER, "common.lock.reason.activity.upgradeTransporter.long",
      LOCK_REASON.CHANGE_TRANSPORTER_PORT, "common.lock.reason.activity.changeTransporterPort.long",
      LOCK_REASON.CHECK_TRANSPORTER_AVAILABILITY, "common.lock.reason.activity.checkTransporterAvailability.long",
      LOCK_REASON.COLLECT_TRANSPORTER_LOGS, "common.lock.reason.activity.collectTransporterLogs.long",
      LOCK_REASON.COLLECT_TRANSPORTER_REPOSITORY_METADATA, "common.lock.reason.activity.collectTransporterRepositoryMetadata.long",
      LOCK_REASON.INJECT_KEY, "common.lock.reason.activity.injectKey.long",
      LOCK_REASON.EXPORT_BACKUP, "common.lock.reason.activity.exportBackup.long",
      LOCK_REASON.AGENT_SESSION, "common.lock.reason.activity.agentSession.long",
      LOCK_REASON.BACKUP_SYSTEM, "common.lock.reason.activity.backupSystem.long",
      LOCK_REASON.METHOD_INVOCATION_RATE_LIMIT, "common.lock.reason.activity.methodInvocationRateLimit.long",
      LOCK_REASON.DISCOVER_TAPE_DEVICE, "common.lock.reason.activity.discoverTapeDevice.long",
      LOCK_REASON.REFRESH_TAPE_DEVICE, "common.lock.reason.activity.discoverTapeDevice.long",
      LOCK_REASON.EDIT_TAPE_DEVICE, "common.lock.reason.activity.editTapeDevice.long",
      LOCK_REASON.DELETE_TAPE_DEVICE, "common.lock.reason.activity.deleteTapeDevice.long",
      LOCK_REASON.ATTACH_TAPE_DEVICE, "common.lock.reason.activity.attachTapeDevice.long",
      LOCK_REASON.DETACH_TAPE_DEVICE, "common.lock.reason.activity.detachTapeDevice.long",
      LOCK_REASON.SCAN_TAPE_CARTRIDGE, "common.lock.reason.activity.scanTapeCartridge.long",
      LOCK_REASON.CHANGE_SLOT_TAPE_CARTRIDGE, "common.lock.reason.activity.changeSlotTapeCartridge.long",
      LOCK_REASON.LOAD_TAPE_CARTRIDGE, "common.lock.reason.activity.loadTapeCartridge.long",
      LOCK_REASON.UNLOAD_TAPE_CARTRIDGE, "common.lock.reason.activity.unloadTapeCartridge.long",
      LOCK_REASON.ERASE_TAPE_CARTRIDGE, "common.lock.reason.activity.eraseTapeCartridge.long",
      LOCK_REASON.MARK_AS_FREE_TAPE_CARTRIDGE, "common.lock.reason.activity.markAsFreeTapeCartridge.long",
      LOCK_REASON.INIT_TAPE_CARTRIDGE, "common.lock.reason.activity.initTapeCartridge.long",
      LOCK_REASON.CLEAN_DRIVE, "common.lock.reason.activity.cleanDrive.long",
      LOCK_REASON.BMR_CHECK_CONNECTION, "common.lock.reason.activity.bmr.check.connection.long",
      LOCK_REASON.BMR_CHECK_PATH, "common.lock.reason.activity.bmr.check.path.long",
      LOCK_REASON.BMR_CREATE_BOOTABLE_MEDIA, "common.lock.reason.activity.bmr.create.media.long",
      LOCK_REASON.SEARCH_FILE_INDEXING, "common.lock.reason.activity.search.file.indexing.long",
      LOCK_REASON.LOCK_FEDERATED_REPOSITORY_MEMBER, "common.lock.reason.activity.federated.repository.lock.member.long",
      LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_MEMBER, "common.lock.reason.activity.migrateRepositoryMember.long",
      LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT, "common.lock.reason.activity.migrateBackupObject.long",
      LOCK_REASON.TENANT_DATA_COLLECTION, "common.lock.reason.activity.tenantDataCollection.long",
      LOCK_REASON.DEPLOY_JOURNAL_SERVICE, "common.lock.reason.activity.deploy.journal.service.long",
      LOCK_REASON.ACCEPT_ACTIVE_TRANSPORTER_PENDING, "common.lock.reason.activity.acceptActiveTransporter.long");

  /**
   * Check if a lock is successful, throws a LockServiceException if that's not the case.
   *
   * @param result      - the lock result.
   * @param msg         - the error message key.
   * @return the lock result.
   */
  public static LockResult assertLocked(LockResult result, String msg) throws LockServiceException {
    // A null result means there is no answer to inspect. This is the only place the caller's msg
    // key is used, and Lang.get receives it with no arguments.
    if (result == null) {
      throw new LockServiceException(Lang.get(msg));
    }
    if (result.notGranted()) {
      // The blocking entry may be null, so the reason and the owner are both read null-safely from
      // here on.
      BlockingLockInfo firstBlockingLockInfo = result.getFirstBlockingLockInfo();
      LockingConstants.LOCK_REASON lockReason = firstBlockingLockInfo != null ? firstBlockingLockInfo.getLockReason() : null;
      // The display name is looked up by the result's type name on every refusal. This happens
      // before the code knows whether a reason is present, so the lookup runs even when the
      // owner-based message is the one thrown.
      String typeDisplayName = InventoryTypeService.getTypeInfoFromTypeName(result.getType().getTypeName()).getDisplayName().toString();
      // The type-based message needs a known reason and a usable display name. An empty name, or
      // one equal to the UNKNOWN type's enum name, falls through to the owner-based message below.
      if (lockReason != null && StringUtils.isNotEmpty(typeDisplayName) && !typeDisplayName.equals(ResourceConstants.TYPE.UNKNOWN.name())) {
        // Uses the short text, because the sentence already names the type. If the reason has no
        // short key, this throws FeatureNotSupportedException instead of LockServiceException.
        String activity = Lang.get(getLocalizedReasonText(lockReason, false));
        // For example, a refusal blocked for EDIT on a type with a proper display name throws
        // Lang.get("common.lock.reason", thatName, the translated
        // "common.lock.reason.activity.edit" text).
        throw new LockServiceException(Lang.get("common.lock.reason", typeDisplayName, activity));
      }
      // The fallback names the owner only as recorded in the lock info, with no resolver lookup.
      // When there is no blocking entry or no owner, it uses the localized N/A text looked up at
      // call time.
      throw new LockServiceException(Lang.get("common.lock.not.granted2", (firstBlockingLockInfo != null && firstBlockingLockInfo.getLockOwner() != null ? firstBlockingLockInfo.getLockOwner().getName() : Lang.get("common.na"))));
    }
    // A granted result is returned unchanged, so a caller can assert and use it in one expression.
    return result;
  }

  /**
   * Check if a lock is successful, throws a LockServiceException if that's not the case.
   *
   * @param result      - the lock result.
   * @return the lock result.
   */
  public static LockResult assertLocked(LockResult result) throws LockServiceException {
    // Runs the same checks, using the generic not-granted key as the message when the result is
    // null.
    return assertLocked(result, "common.lock.not.granted");
  }

  /**
   * Check if a lock is successful, throws a LockServiceException if that's not the case.
   *
   * @param container  - the lock container.
   * @return the lock container.
   */
  public static LockContainer assertLocked(LockContainer container) throws LockServiceException {
    // Rejects both a null container and one in which any lock was refused. getBlockingActivity
    // returns NA for a null container, so the message still gets an argument. No resolver is
    // passed, so the blocker is named only from the stored lock info.
    if (container == null || !container.areAllGranted()) {
      throw new LockServiceException(Lang.get("common.lock.not.granted2", getBlockingActivity(container, null)));
    } else {
      return container;
    }
  }

  /**
   * @param lock to extract blocking activity from
   * @return name of activity that is locking or N/A
   */
  public static String getBlockingActivity(Lock lock) {
    // With no resolver, the blocker is named from the lock info alone and never by an id lookup.
    return getBlockingActivity(lock, null);
  }

  /**
   * @param lock to extract activity name from
   * @param gr generic resolver used to extract additional information for the owner of the lock
   * @return name of activity that is locking or N/A
   */
  public static String getBlockingActivity(Lock lock, @N GenericResolver gr) {
      // The name is chosen in this order: the name of the entity resolved from the owner's id,
      // then the owner's recorded name, each wrapped in the long reason text when a reason is
      // known; then the short reason text alone; then NA. A null lock, a granted lock or a missing
      // blocking entry returns NA at once.
      if (lock == null) {
          return NA;
      }
      if(lock.granted()) {
          // A granted lock is not blocking anything
          return NA;
      }
      // Only the entry returned as first is inspected, so the result names a single blocker.
      BlockingLockInfo blockingLockInfo = lock.getFirstBlockingLockInfo();
      if (blockingLockInfo == null) {
          return NA;
      }
      String activityName = null;
      // The reason and the owner are each optional; the branches below combine whichever of them
      // are present.
      LockingConstants.LOCK_REASON lockReason = blockingLockInfo.getLockReason();
      LockOwner lockOwner = blockingLockInfo.getLockOwner();
      if (lockOwner != null) {
          // lockOwner.getName() may not actually be always the name of the object that is blocking (either a job or recovery point or object).
          // Resolve the object name  via id if possible, if it fails then fall back to the name provided in the lock info.
          if (gr != null && lockOwner.getOwnerVid() != null) {
              // InventoryUtils.get looks the owner up by id through the resolver. A null answer
              // leaves activityName null, so the recorded name is tried next.
              Identifiable blockingEntity = InventoryUtils.get(gr, lockOwner.getOwnerVid());
              if (blockingEntity != null) {
                  // With no reason there is no text to wrap the name in, so the bare entity name
                  // is returned.
                  if (lockReason == null) {
                      activityName = blockingEntity.getName();
                  } else {
                      // For example, reason DELETE with an owner id that resolves to an entity
                      // named Nightly yields Lang.get("common.lock.reason.activity.delete.long",
                      // "Nightly").
                      activityName = Lang.get(getLocalizedReasonText(lockReason, true), blockingEntity.getName());
                  }
              }
          }
          // Reached when there was no resolver, no owner id, or the lookup found nothing. If the
          // recorded name is also null, the reason-only branch below decides.
          if (activityName == null && lockOwner.getName() != null) {
              if (lockReason == null) {
                  activityName = lockOwner.getName();
              } else {
                  activityName = Lang.get(getLocalizedReasonText(lockReason, true), lockOwner.getName());
              }
          }
      }

      // If we cannot get the name of the object that is holding the lock but the reason is known, then just show the reason of the lock
      if (activityName == null && lockReason != null) {
          // A reason with no short key throws FeatureNotSupportedException here rather than
          // falling back to NA. The same holds for the long-key calls above.
          activityName = Lang.get(getLocalizedReasonText(lockReason, false));
      }

      // We do not have sufficient information regarding the lock, displays that this is unknown
      if (activityName == null) {
          // Reached when there is no usable owner name and no reason, for example an owner with a
          // null name and a null reason.
          activityName = NA;
      }
      return activityName;
  }

  /**
   * @param lock to extract blocking activity from
   * @return a short name of activity that is locking or N/A
   */
  public static String getShortBlockingActivity(Lock lock) {
    // Unlike getBlockingActivity, this never looks at the owner; the result is only the short
    // reason text or NA. A null lock, a granted lock and a missing blocking entry all give NA.
    if (lock == null) {
      return NA;
    }
    if (lock.granted()) {
      // A granted lock is not blocking anything
      return NA;
    }
    BlockingLockInfo blockingLockInfo = lock.getFirstBlockingLockInfo();
    if (blockingLockInfo == null) {
      return NA;
    }
    // NA is kept as the default when the blocking entry carries no reason.
    String activityName = NA;

    LockingConstants.LOCK_REASON lockReason = blockingLockInfo.getLockReason();
    if (lockReason != null) {
      // A reason missing from the short map throws FeatureNotSupportedException instead of
      // returning NA.
      activityName = Lang.get(getLocalizedReasonText(lockReason, false));
    }

    return activityName;
  }

  /**
   * @param lock  to extract info from
   * @return whether or not the lock was acquired, false if the lock is null
   */
  public static boolean isLocked(LockResult lock) {
    // Null counts as not locked, so callers need no separate null check before asking.
    return lock != null && lock.granted();
  }

  /**
   * @param reason the lock reason
   * @param longText whether the key of the long text is wanted
   * @return the message key of the text for the reason
   */
  public static String getLocalizedReasonText(LOCK_REASON reason, boolean longText) {

    String localizedReasonText;

    // longText chooses the map. The value returned is a message key, not display text; callers
    // pass it to Lang.get themselves and add an owner name when they use a long key.
    if (longText) {
      localizedReasonText = LOCK_TO_LONG_TITLE_KEY.get(reason);
    } else {
      localizedReasonText = LOCK_TO_TITLE_KEY.get(reason);
    }

    // A reason with no entry in the chosen map is treated as unsupported and fails at once,
    // instead of handing a null key back to a caller that would pass it straight to Lang.get.
    if (null == localizedReasonText) {
      throw new FeatureNotSupportedException("Lock reason unsupported: " + reason);
    }
    return localizedReasonText;
  }

  /**
   * Check if selected entity is locked by some running job
   *
   * @param lockStatus lock status of selected entity
   * @return boolean
   */
  public static boolean isLockedByJobRun(LockedStatus lockStatus) {
    // A null status or a null reason collection answers false. An empty collection also answers
    // false, because anyMatch on an empty stream is false.
    if (lockStatus != null && lockStatus.getLockReasons() != null) {
        // Returns true as soon as any reason is one of these thirteen job and recovery runs,
        // compared by identity since they are enum constants. Other reasons, such as RUN,
        // BARE_METAL_RECOVERY or EDIT_RUNNING_JOB, do not count. For example, reasons [EDIT,
        // FLASH_BOOT] give true, while [EDIT, RUN] give false.
        return lockStatus.getLockReasons().stream()
            .anyMatch(i -> (i == LOCK_REASON.BACKUP_JOB_RUN
                || i == LOCK_REASON.BACKUP_COPY_JOB_RUN
                || i == LOCK_REASON.REPLICATION_JOB_RUN
                || i == LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN
                || i == LOCK_REASON.RECOVERY_JOB_RUN
                || i == LOCK_REASON.RECOVERY_VMS_FROM_TAPE
                || i == LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE
                || i == LOCK_REASON.REPLICA_FAILOVER_JOB_RUN
                || i == LOCK_REASON.REALTIME_REPLICA_FAILOVER_JOB_RUN
                || i == LOCK_REASON.REPLICA_FAILBACK_JOB_RUN
                || i == LOCK_REASON.FLASH_BOOT
                || i == LOCK_REASON.SITE_RECOVERY_ACTION
                || i == LOCK_REASON.GRANULAR_RECOVERY)
      );
    }
    return false;
  }
}
