/*
 * Copies one export bundle into one backup repository as a new recovery point. run takes a shared
 * lock on the repository and reuses the repository's first self-backup object if one exists. It
 * then uploads the bundle with encryption metadata and rescans the repository so the new savepoint
 * is in the database. For an encrypted copy it then saves salt, IV, hash and password id against
 * that savepoint. Every failure reaches the caller as SelfBackupServiceException, and the finally
 * block always hands the lock to unlock.
 */
package com.company.product.services.selfbackup.core.operation;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UploadSelfBackupRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.BackupSystemTargetRequest;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.maintenance.core.operations.AbstractOperation;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Copies an export bundle of the program into one repository as a new recovery point of its
 * self-backup (the repository's SELF_BACKUP backup object, created by the first copy). The
 * repository is locked shared while the copy runs; an encrypted copy has its encryption data
 * stored with the new recovery point.
 */
@Component
public class BackupSystemToTargetOperation extends AbstractOperation {

    @Autowired
    private BackupService backupService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    public void run(BackupSystemTargetRequest request) throws SelfBackupServiceException {
        LockContainer lock = null;
        BackupRepository br = request.getBackupRepository();
        try {
            br = gr.reattach(br);
            alerter.l7info(Options.prefixedBy(br), "selfbackup.backup.system.to.target.start", br.getName(), request.isEncrypted());
            // The lock is requested with the retry policy below. If it is not fully granted, the
            // run ends before anything is uploaded.
            lock = lockService.lock(Collections.singletonList(
                    LockRequest.shared(br, toLockOwner(Lang.get("selfbackup.backup.system")), true, LockingConstants.LOCK_REASON.BACKUP_SYSTEM)),
                    new LockRetryPolicy(3, 2000, null));
            // Both a null container and a partly granted one count as failure. The finally block
            // still passes that container to unlock.
            if (lock == null || !lock.areAllGranted()) {
                throw new SelfBackupServiceException(Lang.get("selfbackup.target.locked", br.getName()));
            }

            List<BackupObject> existing = backupService.getSelfBackupObject(br);
            // With no existing self-backup object, null is passed on for the upload to create one.
            // With several, the first in list order is used.
            BackupObject bo = existing.isEmpty() ? null : existing.get(0);

            SelfBackupMetadata metadata = new SelfBackupMetadata()
                    .setEncrypted(request.isEncrypted())
                    .setSalt(request.getSalt())
                    .setIv(request.getIv());

            // The returned savepoint UUID may be null, in which case the encryption-info step
            // below is skipped.
            String savepointUuid = backupService.uploadSelfBackup(new UploadSelfBackupRequest()
                    .setBackupRepository(br)
                    .setBackupObject(bo)
                    .setFile(request.getExportBundleFile())
                    .setProgressListener(request.getProgressListener())
                    .setMetadata(metadata)
                    .setProtectionPasswordId(request.getProtectionPasswordId()));

            // read the new recovery point into the database
            backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(br));

            // The savepoint is looked up only after the rescan has read the new recovery point
            // into the database. If the lookup finds nothing, no encryption info is stored and the
            // run still reports success.
            if (request.isEncrypted() && savepointUuid != null) {
                Savepoint savepoint = gr.getSingleByAttribute(Savepoint.class, null, Savepoint.FIELD_UUID, savepointUuid);
                if (savepoint != null) {
                    savepointEncryptionOptionsService.saveEncryptionInfoSelfBackup(savepoint, request.getSalt(), request.getIv(),
                            request.getHash(), request.getProtectionPasswordId());
                }
            }
            alerter.l7info(Options.prefixedBy(br), "selfbackup.backup.system.to.target.succeeded", br.getName(), savepointUuid);
        } catch (SelfBackupServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new SelfBackupServiceException(t);
        } finally {
            // This also runs when the lock was never taken, for example when reattach failed, in
            // which case unlock receives null.
            lockService.unlock(lock);
        }
    }
}
