/*
 * Performs the entity and file actions on a support bundle: creating it in QUEUED state, removing
 * it with its file, cancelling it and dismissing it. Creation is refused while the most recent
 * bundle is still QUEUED, RUNNING, SENDING or CANCELLING. Removal holds an exclusive lock while it
 * deletes the row and the file under "support-data", and releases the lock in finally. Cancelling
 * stops the bundle's running operation if there is one, otherwise cancels the bundle directly, and
 * then aborts pending call-home sending. Failures are wrapped in SupportServiceException;
 * supportBundleService, gr, lockService, operationService and alerter are inherited, since none is
 * declared here.
 */
package com.company.product.services.support.core.operations;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.util.identity.IdentityService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageSupportBundleOperation extends AbstractSupportBundleOperation {
    @Autowired
    private IdentityService identityService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    public SupportBundle create(CreateSupportBundleRequest request) throws SupportServiceException {
        try {
            // Only the latest bundle is checked: if it is RUNNING, creation fails with the
            // "cannot.create" message; if it is READY, or no bundle exists, creation proceeds.
            SupportBundle lastSb = supportBundleService.getLastSupportBundle();

            if(lastSb != null &&
                    (   SupportBundle.STATE.QUEUED.equals(lastSb.getState()) ||
                            SupportBundle.STATE.RUNNING.equals(lastSb.getState()) ||
                            SupportBundle.STATE.SENDING.equals(lastSb.getState()) ||
                            SupportBundle.STATE.CANCELLING.equals(lastSb.getState()))) {
                throw new SupportServiceException(Lang.get("services.support.bundle.cannot.create"));
            }

            DateTime now = DatetimeUtils.getCurrentDatetime();
            // StringUtils.isEmpty is true for both null and "", so a blank email is stored as
            // null.
            String backEmail = StringUtils.isEmpty(request.getBackEmail()) ? null : request.getBackEmail();
            String targetEmail = StringUtils.isEmpty(request.getTargetEmail()) ? null : request.getTargetEmail();
            // The sequence is advanced before the entity is saved; the identifier is used only in
            // the English default name.
            long identifier = identityService.getNextAndIncrease(ResourceConstants.TYPE.SUPPORT_BUNDLE);

            // create entity and save in queued state
            SupportBundle sb = new SupportBundle()
                    .setState(SupportBundle.STATE.QUEUED)
                    .setName(Lang.getEnglish("services.support.bundle.default.name", identifier))
                    .setAdded(now)
                    .setBackEmail(backEmail)
                    .setTargetEmail(targetEmail)
                    .setDescription(
                            (request.getDescription() != null) && !request.getDescription().isEmpty() ? request.getDescription() :
                                    Lang.getEnglish("services.support.bundle.default.description"))
                    .setApiClientInfo(request.getApiClientInfo())
                    .setUuid(UUID.randomUUID().toString())
                    .setLogCollectionTarget(DtoHelperService.convertTo(SupportBundle.LOG_COLLECTION_TARGET.class, request.getLogCollectionTarget()))
                    .setDatabaseCollectionTarget(DtoHelperService.convertTo(SupportBundle.DATABASE_COLLECTION_TARGET.class, request.getDatabaseCollectionTarget()))
                    .setRepositoryMetadataCollectionTarget(DtoHelperService.convertTo(SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET.class, request.getRepositoryMetadataCollectionTarget()))
                    .setSystemInfoCollectionTarget(DtoHelperService.convertTo(SupportBundle.SYSTEM_INFO_COLLECTION_TARGET.class, request.getSystemInfoCollectionTarget()))
                    .setSubsystemCollectionTarget(DtoHelperService.convertTo(SupportBundle.SUBSYSTEM_COLLECTION_TARGET.class, request.getSubsystemCollectionTarget()))
                    .setTarget(request.getTarget())
                    .setDismissState(SupportBundle.DISMISS_STATE.NEW)
                    .setSent(false)
                    .setCollectSupportOption(request.getCollectSupportOption())
                    .setStartDate(request.getStartDate())
                    .setEndDate(request.getEndDate());

            // The saved instance is returned, and SupportService passes this same object on to
            // generation.
            gr.save(sb);

            return sb;
        } catch(Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    public void remove(RemoveSupportBundleRequest request) throws SupportServiceException {
        // Stays null until lockExclusively succeeds, which lets the catch tell a failed lock
        // acquisition from later failures.
        LockResult lock = null;

        try {
            SupportBundle sb = request.getSupportBundle();
            lock = lockExclusively(sb, toLockOwner(Lang.get("services.support.lock.removal")), LockingConstants.LOCK_REASON.DELETE);
            // Reattached only after the lock is held, so the entity deleted is the current
            // persisted one.
            sb = gr.reattach(sb);

            // The row is flushed before the file is touched; deleteQuietly does not throw, so a
            // file left behind does not undo the removal.
            gr.removeAndFlush(sb);

            File targetDir = storageFolderService.getFolder("support-data");

            // A missing folder, or a bundle that never produced a file, skips file deletion.
            if(targetDir != null && sb.getFilename() != null) {
                File target = new File(targetDir, sb.getFilename());

                if(target.exists() && target.isFile()) {
                    FileUtils.deleteQuietly(target);
                }
            }
        }
        catch(Throwable t) {
            // Only a lock-acquisition failure with skipOnLockFail set is swallowed, as when
            // another action holds the bundle's lock; every other failure is rethrown wrapped.
            if(lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            else {
                throw new SupportServiceException(t);
            }
        }
        finally {
            // Runs on every exit, including the silent return for a skipped lock.
            lockService.unlock(lock);
        }
    }

    public void cancel(SupportBundle supportBundle) throws SupportServiceException {
        try {
            // The vid identifies the bundle's operation and is also the key for aborting call-home
            // sending.
            String vid = InventoryTypeService.toVid(supportBundle);
            Operation operation = operationService.getUnique(vid);

            // With a running operation, the operation is stopped and the bundle only marked
            // CANCELLING; without one, the bundle is cancelled directly.
            if(operation != null) {
                alerter.l7info("services.support.cancel.creation1", vid);
                operation.stop();
                supportBundleService.updateState(supportBundle, SupportBundle.STATE.CANCELLING);
            }
            else {
                alerter.l7info("services.support.cancel.creation2", vid);
                // no running operation: cancel the support bundle directly
                cancelSupportBundle(supportBundle);
            }

            // also abort any pending sending
            callHomeDialogService.abortSending(vid);
        }
        catch(Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    public void dismiss(SupportBundle supportBundle) throws SupportServiceException {
        try {
            // Only the dismiss state changes; the bundle's processing state and file are left as
            // they are.
            supportBundleService.updateDismissState(supportBundle, SupportBundle.DISMISS_STATE.DISMISSED);
        }
        catch(Throwable t) {
            throw new SupportServiceException(t);
        }
    }
}
