/*
 * Forwards backed-up items by email: each item is downloaded from a recovery session into a
 * temporary file under the "flr-data" storage folder, attached to a message, and deleted after
 * sending. run either calls doForward in the caller's thread or queues it as a task that reports
 * back through the request's success and failure callbacks. doForward checks that the session is
 * active and chooses OLR mode, converting paths to session-relative form in that mode. It
 * downloads one zip or one raw file per path through downloadToFile, closes non-OLR sessions,
 * sends the email, and fires started and completed events. The event helpers log their own errors,
 * so event trouble does not stop a forward.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.OlrUtils;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.events.RecoveryForwardCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryForwardStartedEvent;
import com.company.product.services.flr.core.events.dto.ForwardRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.EmailServiceException;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractForwardOperation<T extends AbstractSessionContext<T,S>,S extends Session
        <?,?,?,?,?,?,DownloadReq>,DownloadReq extends DownloadRequest>
        extends AbstractItemRecoveryOperation<T,S> implements
        CloseableItemRecoveryOperation<T,S>,
        DownloadableOperation<T,S> {

    @Autowired private StorageFolderService storageFolderService;
    @Autowired private EmailService emailService;

    /**
     * In async mode the id is returned before any download, and errors reach the caller only
     * through request.failure. In sync mode they arrive wrapped in ItemRecoveryServiceException.
     */
    public String run(final ItemForwardRequest request) throws ItemRecoveryServiceException {
        try {
            // The operation joins the session's operation map only later, inside downloadToFile.
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);

            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("services.flr.forward.task"), BasicAccountInfo.create(),
                        factory -> {
                    try {
                        doForward(request, operation);
                        request.success();
                    } catch (Throwable t1) {
                        request.failure(t1);
                    }
                });
            } else {
                doForward(request, operation);
            }

            return operation.getId();
        } catch (Throwable t){
            throw new ItemRecoveryServiceException(t);
        }
    }

    private void doForward (final ItemForwardRequest request, final ItemRecoveryOperation operation)
            throws ItemRecoveryServiceException, StorageFolderServiceException {

        T sessionContext = retrieveContext(request.getSessionUuid());
        List<String> paths = request.getPaths();

        alerter.l7info("services.flr.before.forward", sessionContext.getUuid(), paths.size(), request.isPack(),
                                                                                    String.valueOf(request.getOptions()));
        DateTime now = DatetimeUtils.getCurrentDatetime();

        synchronized(sessionContext.getLOCK()) {
            assertActive(sessionContext);
        }

        // A single OLR session info, taken from the first path, is used for all paths, so with OLR
        // support every path must belong to one session. An empty path list fails at get(0) and is
        // wrapped by run.
        if (sessionContext.isOlrSupport() && !sessionContext.doPathsBelongToSingleSession(paths)) {
            throw new ItemRecoveryServiceException(Lang.get("services.olr.diff.db"));
        }
        OlrSessionInfo olrSessionInfo = sessionContext.getOlrSessionIgnoreRootPath(paths.get(0));
        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        // Even with OLR support, OLR mode is used only when an OLR session info was found for the
        // first path; otherwise the paths are used as given.
        boolean olrMode = sessionContext.isOlrSupport() && olrSessionInfo!=null;
        String[] resultantPaths;
        if (olrMode){
            resultantPaths = OlrUtils.olrAbsoluteToRelative(olrSessionInfo.getPath(), paths);
        } else {
            resultantPaths = paths.toArray(new String[0]);
        }

        alerter.l7info("services.flr.before.forward2", sessionContext.getUuid(), Arrays.toString(resultantPaths));

        File flrDir = storageFolderService.getFolder("flr-data");
        // Named after the current time in milliseconds. mkdir returns false if the folder already
        // exists, so two forwards started in the same millisecond make the second one fail here.
        File targetDir = new File(flrDir, "" + now.getMillis());

        if ( !targetDir.mkdir() ) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.target.dir"));
        }
        List<MessageAttachmentInfo> attachments = new ArrayList<>(resultantPaths.length);
        // Stays true until a non-OLR session is closed explicitly; while it is true, the finally
        // block asks closeIfPending to close the session.
        boolean tryPendingClosing = true;
        try {
            // notify service that forward is started
            notifyOnStart(operation.getId(), sessionContext, request);

            // Pack mode produces one zip holding every path under the request's resulting
            // filename. Otherwise there is one raw file per path, named from request.getNames() by
            // index, so names must have at least as many entries as paths.
            if (request.isPack()) {
                File targetFile = downloadToFile(sessionContext, operation, resultantPaths,
                        olrSessionInfo, targetDir, DownloadRequest.OUTPUT_TYPE.FILE_ZIP,
                        request.getClientTimeZone(),
                        DtoHelperService.convertTo(OlrDownloadRequest.ENCODING.class, request.getEncoding()),
                        request.getOptions()
                );
                attachments.add(new MessageAttachmentInfo(targetFile, request.getResultingFilename(), false));
            } else {
                for (int i = 0; i < resultantPaths.length; i++) {
                    String displayFileName = request.getNames().get(i);

                    File targetFile = downloadToFile(sessionContext, operation, new String[]{resultantPaths[i]},
                            olrSessionInfo, targetDir, DownloadRequest.OUTPUT_TYPE.FILE_RAW, request.getClientTimeZone(),
                            DtoHelperService.convertTo(OlrDownloadRequest.ENCODING.class, request.getEncoding()),
                            request.getOptions()
                    );

                    attachments.add(new MessageAttachmentInfo(targetFile, displayFileName, false));
                }
            }

            // Only non-OLR sessions are closed after the download; OLR sessions are left open.
            if ( !sessionContext.isOlrSupport() ) {
                closeSession(sessionContext, accountInfo, false, true);
                tryPendingClosing = false;
            }
        } catch (Throwable t) {
            // On failure the temporary files are deleted first, a non-OLR session is still closed,
            // a stopped or failed event is fired, and the original Throwable is rethrown.
            doCleanupForward(targetDir);
            if ( !sessionContext.isOlrSupport() ) {
                try {
                    closeSession(sessionContext, accountInfo, false, true);
                    tryPendingClosing = false;
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            }
            fireStopOrFailEvent(operation.getId(), sessionContext, operation.getReason(), t);
            throw t;
        } finally {
            try {
                // Runs after both success and failure. A closing error is logged and reported as
                // its own stop or fail event but is not rethrown, so after a successful download
                // the email is still sent.
                if (tryPendingClosing) {
                    closeIfPending(sessionContext, accountInfo);
                }
            } catch (Throwable t) {
                fireStopOrFailEvent(operation.getId(), sessionContext, Utils.getDescription(t), t);
                alerter.error(t);
            }
        }

        // Sent only after every download has succeeded and outside the session lock. The
        // attachments point into targetDir, which the finally block deletes only after sending.
        try {
            SendEmailRequest emailRequest = new SendEmailRequest()
                    .setTo(request.getTo())
                    .setCc(request.getCc())
                    .setSubject(request.getSubject())
                    .setMessage(request.getBody())
                    .setAttachments(attachments);
            emailService.sendEmail(emailRequest);

            // notify service that forward is completed
            notifyOnCompletion(operation.getId(), FlrConstants.OPERATION_STATUS.COMPLETED, sessionContext, null);
        } catch (EmailServiceException e) {
            // An email failure is reported with a localized reason and wrapped for the caller. The
            // temporary files are still removed by the finally block.
            fireStopOrFailEvent(operation.getId(), sessionContext,
                    Lang.get("services.flr.error.email.cannot.be.sent", Utils.getDescription(e)), e);
            throw new ItemRecoveryServiceException(e);
        } finally {
            doCleanupForward(targetDir);
        }
    }

    private File downloadToFile(T sessionContext, ItemRecoveryOperation operation, String[] itemPaths,
                                OlrSessionInfo olrSessionInfo, File targetDir,
                                DownloadRequest.OUTPUT_TYPE outputType, DateTimeZone clientTimeZone,
                                OlrDownloadRequest.ENCODING encoding, Map<String,String> options)
            throws ItemRecoveryServiceException {

        // Uses the same OLR-mode rule as doForward, so the two always agree for the same inputs.
        boolean olrMode = sessionContext.isOlrSupport() && Objects.nonNull(olrSessionInfo);

        // A random file name keeps the raw files for several paths apart inside one folder; the
        // name shown to the recipient comes from the attachment info instead.
        File targetFile = new File(targetDir, UUID.randomUUID().toString());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFile);
        } catch (FileNotFoundException e) {
            alerter.error(e);
        }
        // An open failure is only logged inside the catch, so the null stream is what turns it
        // into a service exception naming the file.
        if (Objects.isNull(fos)) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.target.file", targetFile.getName()));
        }
        try {
            DownloadReq downloadRequest;
            // The active check, request creation and registration in the operation map all happen
            // under one lock hold.
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);

                String zipComment = null;
                // A zip comment built from the client time zone, target and save point is added
                // only to zipped output; raw files get none.
                if (DownloadRequest.OUTPUT_TYPE.FILE_ZIP.equals(outputType)) {
                    zipComment = createZipComment(clientTimeZone, sessionContext.getTargetType(),
                            sessionContext.getTargetId(), sessionContext.getSpId());
                }

                String requestId = UUID.randomUUID().toString();
                alerter.l7info("services.flr.before.download2", sessionContext.getUuid(), requestId, Arrays.toString(itemPaths));

                // setStarted is passed as a callback, so the operation is marked started only if
                // the request calls it.
                downloadRequest = newDownloadRequest(sessionContext, fos, itemPaths, olrSessionInfo,
                        operation::setStarted, outputType, zipComment, encoding,options,requestId);

                operation.setRequest(downloadRequest);
                sessionContext.getOperations().put(operation.getId(), operation);
            }

            try {
                // The download runs outside the lock and writes into fos. On any failure the
                // operation is marked failed and the error is wrapped.
                doDownload(sessionContext, olrSessionInfo, downloadRequest);
                operation.setSucceeded();
            } catch (Throwable t) {
                operation.setFailed();
                throw new ItemRecoveryServiceException(t);
            }
        } finally {
            // The stream is closed on every path and close errors are ignored; the file is
            // returned only after a successful download.
            try { fos.close(); } catch (IOException e) { }
        }

        return targetFile;
    }

    private void doCleanupForward(File targetDir) {
        FileUtils.deleteQuietly(targetDir);
    }

    private void fireStopOrFailEvent(String operationId, T sessionContext, String failReason, Throwable t){
        // Example: a failure whose cause chain holds a StoppedActionException (exact class) gives
        // STOPPED; any other failure gives FAILED.
        boolean wasStopped = ExceptionUtils.indexOfThrowable(t, StoppedActionException.class) != -1;
        FlrConstants.OPERATION_STATUS status = wasStopped ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.FAILED;
        notifyOnCompletion(operationId, status, sessionContext, failReason);
    }

    // Restore Events
    private void notifyOnStart(String operationUuid, T sessionContext, ItemForwardRequest request) {

        try {
            // A missing application type is looked up as NONE. If no integration is registered for
            // it, the event carries a null display name.
            FlrConstants.APP_TYPE appType = sessionContext.getApplicationType() == null
                    ? FlrConstants.APP_TYPE.NONE : sessionContext.getApplicationType();
            RecoveryIntegration integration = integrationLocatorService.getIntegrations(RecoveryIntegration.class).get(appType);

            String recoveryTypeName = integration == null ? null : integration.getApplicationTypeEventDisplayName();

            // The target id is parsed with Long.valueOf, so a non-numeric id throws here; the
            // catch below then logs it and no start event is sent.
            BackupObject targetBackupObject = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(
                    sessionContext.getTargetType(), Long.valueOf(sessionContext.getTargetId())));

            alerter.eventInfo(EventConstants.SOURCE.FLR, new RecoveryForwardStartedEvent(sessionContext.getUuid(), operationUuid,
                    new SessionRequestDto()
                            .setHvType(sessionContext.getHvType()).setTargetType(sessionContext.getTargetType())
                            .setTargetId(sessionContext.getTargetId()).setSavePointId(sessionContext.getSpId())
                            .setOlrSupport(sessionContext.isOlrSupport()).setAppScan(sessionContext.getAppScan())
                            .setAppType(sessionContext.getApplicationType())
                            .setProxyTransporterVid(sessionContext.getProxyTransporterVid()),
                    new ForwardRequestDto()
                            .setTo(request.getTo()).setCc(request.getCc()).setSubject(request.getSubject())
                            .setBody(request.getBody()).setNames(request.getNames()).setPaths(request.getOriginPaths())
                            .setPack(request.isPack()).setOptions(request.getOptions())
                            .setPathObjects(request.getPathObjects()).setEncoding(request.getEncoding()),
                    AbstractRequest.INITIATOR.USER, recoveryTypeName, targetBackupObject.getName()));
        } catch(Throwable t) {
            // Event errors are only logged, so the forward itself goes on.
            alerter.error(t);
        }
    }

    private void notifyOnCompletion(String operationUuid, FlrConstants.OPERATION_STATUS operationStatus,
                                    T sessionContext, String reason) {
        try {
            FlrConstants.APP_TYPE appType = sessionContext.getApplicationType() == null
                    ? FlrConstants.APP_TYPE.NONE : sessionContext.getApplicationType();
            RecoveryIntegration integration = integrationLocatorService.getIntegrations(RecoveryIntegration.class).get(appType);

            String recoveryTypeName = integration == null ? null : integration.getApplicationTypeEventDisplayName();

            BackupObject targetBackupObject = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(
                    sessionContext.getTargetType(), Long.valueOf(sessionContext.getTargetId())));

            // Only FAILED is raised with ERROR severity; STOPPED and COMPLETED are both INFO.
            alerter.event(operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.FLR, new RecoveryForwardCompletedEvent(operationUuid, operationStatus, reason,
                        recoveryTypeName, targetBackupObject.getName()));
        } catch(Throwable t) {
            alerter.error(t);
        }
    }

}
