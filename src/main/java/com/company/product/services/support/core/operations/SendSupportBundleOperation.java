/*
 * Sends a stored support bundle either to the call-home update server or by email, after checking
 * the bundle archive, and records the outcome on the bundle. run takes a shared lock on the
 * bundle, reattaches it and registers an operation. sendSupportBundle then checks the size of the
 * database dumps in the zip, picks the route from the bundle's target, and stores READY or FAILED
 * together with the errors. Each step appends to one error list, so a non-empty list at the end
 * means failure. run then raises a sent or sending-failed event, or cancels the bundle if the
 * operation was stopped, and releases the lock and operation in a finally block.
 */
package com.company.product.services.support.core.operations;

import com.company.product.api.support.supportBundle.SupportBundleConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.EmailServiceException;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.SendSupportBundleRequest;
import com.company.product.services.support.core.event.SupportBundleSendingFailedEvent;
import com.company.product.services.support.core.event.SupportBundleSentEvent;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendSupportBundleOperation extends AbstractSupportBundleOperation {
    @Autowired
    private CallHomeDialogService callHomeDialogService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private EmailService emailService;

    /**
     * Limit on the summed compressed size of the database entries: 5 × 1024 × 1024 × 1024 =
     * 5,368,709,120 bytes.
     */
    private static BigInteger COMPRESSED_DATABASE_DUMP_MAX_SIZE = BigInteger.valueOf(5L * 1024 * 1024 * 1024);

    /**
     * Failures are rethrown as SupportServiceException, except when the lock cannot be acquired
     * and the request asks to skip in that case.
     */
    public void run(SendSupportBundleRequest request) throws SupportServiceException {
        LockResult lock = null;
        Operation operation = null;
        try {
            SupportBundle sb = request.getSupportBundle();
            String lockDescription = Lang.get("services.support.lock.send");
            // The shared lock with reason SEND is taken before reattaching, so the bundle is held
            // while it is read and sent.
            lock = lockShared(sb, toLockOwner(lockDescription), LockingConstants.LOCK_REASON.SEND);
            sb = gr.reattach(sb);
            // A null result ends the run without sending or raising events; the finally block
            // still runs.
            if (sb == null) {
                return;
            }
            // The operation is checked only after sending, so a stop request does not abort the
            // upload but turns the outcome into a cancellation instead of an event.
            operation = registerOperation(sb);

            List<SupportBundleError> errorList = sendSupportBundle(sb, request.isForceSendCallHome(), operation);
            if (operation.isStopped()) {
                cancelSupportBundle(sb);
            } else {
                // The list is the one sendSupportBundle used for the stored state: empty means
                // READY and a sent event; otherwise FAILED, each error logged, and a failed event.
                if (errorList.isEmpty()) {
                    alerter.eventInfo(EventConstants.SOURCE.SUPPORT, new SupportBundleSentEvent(sb.getName(), sb.getSize()));
                } else {
                    printSupportBundleErrors(errorList);
                    alerter.eventWarning(EventConstants.SOURCE.SUPPORT, new SupportBundleSendingFailedEvent(sb.getName(), sb.getSize()));
                }
            }
        } catch (Throwable t) {
            // Only a LockServiceException raised before the lock was obtained is skipped; the same
            // exception after locking is still rethrown.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                // lock could not be acquired, skip silently
            } else {
                throw new SupportServiceException(t);
            }
        } finally {
            // Runs on every path, including the early return and the skipped lock failure, so lock
            // and operation may still be null here.
            lockService.unlock(lock);
            operationService.unregister(operation);
        }
    }

    private void printSupportBundleErrors(List<SupportBundleError> errorList) {
        if (errorList != null && !errorList.isEmpty()) {
            for (SupportBundleError bundleError : errorList) {
                alerter.error(bundleError.toString());
            }
        }
    }

    /**
     * Returns the errors collected by the check and the send; an unsupported target throws
     * instead, which skips the state update.
     */
    private List<SupportBundleError> sendSupportBundle(SupportBundle sb, boolean forceSend, Operation operation) throws StorageFolderServiceException {
        List<SupportBundleError> errors = new ArrayList<>(2);

        // The archive is looked up by the bundle's file name inside the "support-data" storage
        // folder.
        File sbFile = new File(storageFolderService.getFolder("support-data"), sb.getFilename());
        boolean valid = checkSupportBundle(errors, sbFile);
        if (valid) {
            // forceSend overrides the target, so an EMAIL bundle sent with forceSend goes to the
            // call-home server; AUTO, CALL_HOME_SCHEDULED and USER_SCHEDULED bundles go there in
            // any case.
            if (forceSend || SupportBundle.TARGET.AUTO.equals(sb.getTarget()) || SupportBundle.TARGET.CALL_HOME_SCHEDULED.equals(sb.getTarget()) ||
                SupportBundle.TARGET.USER_SCHEDULED.equals(sb.getTarget())) {
                sendToCallHomeServer(sb, errors, sbFile);
            } else if (SupportBundle.TARGET.EMAIL.equals(sb.getTarget())) {
                sendToCustomEmail(sb.getTargetEmail(), sb.getBackEmail(), errors, sbFile);
            } else {
                // Propagates out of this method and is wrapped by run into
                // SupportServiceException; the stored bundle state is left unchanged.
                throw new FeatureNotSupportedException("unsupported support bundle target");
            }
        }

        // Failures while storing the state are only logged, so run still reports from the send
        // result even if the stored state did not change.
        try {
            if (errors.isEmpty()) {
                supportBundleService.resetErrors(sb);
                supportBundleService.markSent(sb);
                supportBundleService.updateState(sb, SupportBundle.STATE.READY);
            } else {
                supportBundleService.addErrors(sb, errors);
                supportBundleService.updateState(sb, SupportBundle.STATE.FAILED);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return errors;
    }

    /**
     * Returns true only when this check added no error; its one caller passes an empty list, so
     * true means the archive opened and its database entries fit the limit.
     */
    private boolean checkSupportBundle(List<SupportBundleError> errors, File sbFile) {
        // A missing or unreadable archive fails when opened, lands in the catch below and becomes
        // a GENERIC error, so nothing is sent.
        try (ZipFile file = new ZipFile(sbFile)) {

            Enumeration<? extends ZipEntry> entries = file.entries();
            BigInteger totalSize = BigInteger.valueOf(0);
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Only entries whose names start with the databases folder prefix count; logs and
                // other content are not limited here.
                if (entry.getName().startsWith(SupportBundleConstants.FOLDER_DATABASES)) {
                    totalSize = totalSize.add(BigInteger.valueOf(entry.getCompressedSize()));
                }
            }

            alerter.l7error("services.support.check.database.dump.size", totalSize, COMPRESSED_DATABASE_DUMP_MAX_SIZE);

            // A total equal to the limit passes: exactly 5,368,709,120 bytes is accepted, and one
            // byte more adds an error.
            if (totalSize.compareTo(COMPRESSED_DATABASE_DUMP_MAX_SIZE) > 0) {
                SupportBundleError error = new SupportBundleError().setType(SupportBundleError.TYPE.GENERIC).setText(Lang.get("services.support.database.maximum.size.exceed"));
                errors.add(error);
            }
        } catch (Throwable t) {
            // Connection problems get a short localized message, while anything else is logged in
            // full; both become an error entry carrying the exception's description.
            if (Utils.isConnectionException(t)) {
                alerter.l7error("services.support.cannot.send", Utils.getDescription(t));
            } else {
                alerter.error(t);
            }
            SupportBundleError error = new SupportBundleError().setType(SupportBundleError.TYPE.GENERIC).setText(Utils.getDescription(t));
            errors.add(error);
        }

        return errors.size() == 0;
    }

    private void sendToCallHomeServer(SupportBundle sb, List<SupportBundleError> errors, File sbFile) {
        try {
            // SENDING is stored before the upload; sendSupportBundle later replaces it with READY
            // or FAILED.
            supportBundleService.updateState(sb, SupportBundle.STATE.SENDING);
            // The archive is uploaded to the support-bundle endpoint, identified by the value
            // toVid derives from the bundle.
            SendToUpdateServerRequest sendRequest = new SendToUpdateServerRequest(InventoryTypeService.toVid(sb), sbFile, SendToUpdateServerRequest.ENDPOINT_TYPE.SUPPORT_BUNDLE);
            callHomeDialogService.sendToUpdateServer(sendRequest);
        } catch (Throwable t) {
            if (Utils.isConnectionException(t)) {
                alerter.l7error("services.support.cannot.send", Utils.getDescription(t));
            } else {
                alerter.error(t);
            }
            // Call-home failures get their own error type, unlike the GENERIC errors of the email
            // route.
            SupportBundleError error = new SupportBundleError().setType(SupportBundleError.TYPE.CALL_HOME_ERROR).setText(Utils.getDescription(t));
            errors.add(error);
        }
    }

    /**
     * backEmail may be null and only affects the subject and reply-to; each problem found here
     * adds one error to the shared list.
     */
    private void sendToCustomEmail(String targetEmail, @N String backEmail, List<SupportBundleError> errors, File sbFile) {
        // Without a configured email service no send is attempted, and an EMAIL_NOT_CONFIGURED
        // error is recorded.
        if (emailService.isConfigured()) {
            // StringUtils.isEmpty is true for both null and "", so either yields the empty-target
            // error.
            if (StringUtils.isEmpty(targetEmail)) {
                SupportBundleError error = new SupportBundleError().setType(SupportBundleError.TYPE.GENERIC).setText(Lang.get("services.support.empty.target.email"));
                errors.add(error);
            } else {
                String subject;
                // With a contact address the subject includes it (subject1); without one the fixed
                // subject2 is used.
                if (backEmail == null) {
                    subject = Lang.get("services.support.bundle.delivery.email.subject2");
                } else {
                    subject = Lang.get("services.support.bundle.delivery.email.subject1", backEmail);
                }
                SendEmailRequest emailRequest = new SendEmailRequest().setTo(targetEmail)
                                                                      .setReplyTo(backEmail)
                                                                      .setSubject(subject)
                                                                      .setMessage(Lang.get("services.support.bundle.delivery.email.text"))
                                                                      .setAttachments(CollectionUtils.arl(new MessageAttachmentInfo(sbFile, sbFile.getName(), false)));
                try {
                    emailService.sendEmail(emailRequest);
                } catch (EmailServiceException e) {
                    alerter.error(e);
                    SupportBundleError error = new SupportBundleError().setType(SupportBundleError.TYPE.GENERIC).setText(Utils.getDescription(e));
                    errors.add(error);
                }
            }
        } else {
            SupportBundleError error = new SupportBundleError().setType(SupportBundleError.TYPE.EMAIL_NOT_CONFIGURED).setText(Lang.get("services.support.email.not.config"));
            errors.add(error);
        }
    }
}
