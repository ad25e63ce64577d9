/*
 * Serves the bare metal recovery ISO for Linux x86_64. It takes the package from package storage,
 * prepares the image first, and streams the ISO either into a local file or into the current HTTP
 * download response. getIso posts a start event, prepares the image, registers a progress-tracked
 * operation, and copies the file through that operation's listener. It then posts a completed,
 * stopped or failed end event. The operation is unregistered in every case. getOutputFile and
 * createOutputStream both branch on whether the request comes from a remote MSP, so they must be
 * used as a pair.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.WrappedHttpResponseImpl;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEndGetIsoEvent;
import com.company.product.hypervisors.physical.bmr.core.events.BmrStartGetIsoEvent;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.activity.core.integration.bmr.service.ActivityBmrService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.web.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Provides the bare metal recovery ISO file.
 */
@Component
public class GetBmrIsoOperation {
    /**
     * These two wordings are searched for in the messages of IOExceptions anywhere in the cause
     * chain. Either one turns a failure into the localized no-space reason.
     */
    private static final String NO_SPACE_LEFT_ON_DEVICE = "No space left on device";
    private static final String NO_SPACE_LEFT_ON_DISK = "not enough space on the disk";

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected OperationService operationService;

    @Autowired
    private PatchBmrImageOperation patchBmrImageOperation;

    @Autowired
    private ActivityBmrService activityBmrService;

    @Autowired
    protected AuthenticationService authenticationService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private PackageStorageService packageStorageService;

    @Autowired
    private EventService eventService;

    /**
     * Get operation UUID.
     *
     * @return operation UUID
     */
    private String getOperationUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Get image file name - browsers.
     *
     * @return image file name
     */
    public String getImageFileNameToBrowser() {
        // The name fills a localized template with the product name, the version and the local IP.
        // Each " & " in the product name becomes "_", so "A & B" turns into "A_B".
        ProductVersion productVersion = VersionService.getProductVersion();
        String currentProductVersion = productVersion.getVersion();
        String host = NetUtils.getLocalIp().getIp();
        String productName = productVersion.getProductName().replace(" & ", "_");
        return RenderingUtils.renderFilename(Lang.get("physical.bmr.get.iso.file.name", productName,
                currentProductVersion, host), "_");
    }

    /**
     * Get the bare metal recovery ISO file and copy it to the output.
     * @param getIsoRequestDto
     *                   request configuration
     * @return output file, or null when the ISO was written to the response
     * @throws Exception
     *            thrown when the ISO cannot be provided
     */
    public File getIso(GetIsoRequestDto getIsoRequestDto) throws Exception {
        final User authenticatedUser = authenticationService.getLoggedUser();
        final String host = NetUtils.getLocalIp().getIp();
        // The start event first takes the UUID from the patch operation. registerOperation later
        // replaces it on the event with a freshly generated one.
        final BmrStartGetIsoEvent bmrStartGetIsoEvent = new BmrStartGetIsoEvent(authenticatedUser.getName(), host, getIsoRequestDto,
                patchBmrImageOperation.getOperationUuid());
        alerter.eventInfo(EventConstants.SOURCE.BMR,  bmrStartGetIsoEvent);
        FileInputStream in = null;
        OutputStream out = null;
        try {
            // The image must be prepared before the activity is marked RUNNING and before any
            // bytes are copied.
            patchBmrImageOperation.prepareImage();
            activityService.update(bmrStartGetIsoEvent.getActivityId(), Activity.STATUS.RUNNING, Lang.get("physical.bmr.get.iso.preparation.successful"), DatetimeUtils.getCurrentDatetime());

            // register operation
            Operation operation = registerOperation(bmrStartGetIsoEvent);

            // Get image file
            File imageFile = getBmrIsoFileForLinux();
            in = new FileInputStream(imageFile);

            // Get stream
            File outputFile = getOutputFile();
            // Here outputFile is null unless the request is from a remote MSP. createOutputStream
            // then writes to the HTTP response instead.
            out = createOutputStream(outputFile);

            // Operation
            try {
                StreamUtils.copyStream(in, out, operation.getProgressListener());
            } finally {
                // Checked after the copy, also when a stop ended it early, so that a stop is
                // reported as STOPPED, neither COMPLETED nor FAILED.
                operation.getProgressListener().assertNotStopped();
            }
            // The duration is the number of seconds from the start event's time to now. For
            // example, a start 90 seconds earlier gives prettySeconds(90). Unlike the error
            // events, the success event passes a null host.
            Event successEvent = alerter.eventInfo(EventConstants.SOURCE.BMR,  new BmrEndGetIsoEvent(PhysicalConstants.OPERATION_STATUS.COMPLETED,
                    bmrStartGetIsoEvent.getActivityId(), null, authenticatedUser.getName(),
                    null , RenderingUtils.prettySeconds(Seconds.secondsBetween(bmrStartGetIsoEvent.getDateTime(), DatetimeUtils.getCurrentDatetime()).getSeconds())));
            // The event's progress is set to 100 only after the copy has finished and the stop
            // check has passed.
            eventService.updateProgressAndDescription(successEvent, 100, null);
            return outputFile;

        } catch (Exception ex) {
            // A stop is reported without a reason text. Every other exception gets a reason built
            // by getFailureReason.
            if (ex instanceof ExecutionStoppedException) {
                alerter.eventError(EventConstants.SOURCE.BMR,  new BmrEndGetIsoEvent(PhysicalConstants.OPERATION_STATUS.STOPPED, bmrStartGetIsoEvent.getActivityId(),
                        bmrStartGetIsoEvent.getHost(), authenticatedUser.getName(),
                        null , RenderingUtils.prettySeconds(Seconds.secondsBetween(bmrStartGetIsoEvent.getDateTime(), DatetimeUtils.getCurrentDatetime()).getSeconds())));
            } else {
                alerter.eventError(EventConstants.SOURCE.BMR,  new BmrEndGetIsoEvent(PhysicalConstants.OPERATION_STATUS.FAILED, bmrStartGetIsoEvent.getActivityId(),
                        bmrStartGetIsoEvent.getHost(), authenticatedUser.getName(),
                        getFailureReason(ex), RenderingUtils.prettySeconds(Seconds.secondsBetween(bmrStartGetIsoEvent.getDateTime(), DatetimeUtils.getCurrentDatetime()).getSeconds())));

            }
            // The original exception is rethrown after the end event is posted, so callers still
            // see the failure.
            throw ex;
        } finally {
            // Either stream may still be null if the failure came before it was opened.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }

            // unregister operation
            unregisterOperation(bmrStartGetIsoEvent);
        }
    }

    /**
     * Get failure reason message based on exception.
     *
     * @param ex
     *            exception
     * @return failure reason message
     */
    private String getFailureReason(Exception ex) {
        // unwrap throwable cause to inspect the actual exception source
        Throwable ret = ex, cause = ex;
        // The loop walks the whole cause chain and leaves ret on the deepest cause. For example, a
        // RuntimeException wrapping an IOException whose message holds "No space left on device"
        // returns the no-space text at the second step.
        while ((cause != null)) {
            ret = cause;
            // A null message becomes an empty string, so contains cannot fail.
            String message = StringUtils.defaultString(cause.getMessage());
            if (cause instanceof IOException
                    && (message.contains(NO_SPACE_LEFT_ON_DEVICE) || message.contains(NO_SPACE_LEFT_ON_DISK))) {
                return Lang.get("physical.bmr.get.iso.failed.reason.no.space");
            }
            cause = cause.getCause();
        }

        // Only the deepest cause is tested here. A PackageStorageException that wraps another
        // exception yields the internal reason instead of the download reason.
        if (ret instanceof PackageStorageException) {
            return Lang.get("physical.bmr.get.iso.failed.reason.download");
        }
        // When the deepest cause has a blank message, its simple class name is used, such as
        // "NullPointerException".
        return Lang.get("physical.bmr.get.iso.failed.reason.internal", StringUtils.defaultIfBlank(ret.getMessage(),
                ret.getClass().getSimpleName()));
    }

    /**
     * Register operation
     *
     * @param event event
     * @return new operation
     */
    private Operation registerOperation(BmrStartGetIsoEvent event) throws Exception {
        // The new UUID is stored on the activity and on the event before the operation exists.
        // This lets unregisterOperation find the operation through the event later.
        String operationUuid = getOperationUuid();
        activityBmrService.updateActivityBmrOperationUuid(event.getActivityId(), operationUuid);
        event.setOperationUuid(operationUuid);
       // The listener counts from 0 to 100. The copy reports through it, and its stop flag is
       // checked after the copy.
       ProgressListener progressListener = ProgressListener.create(0, 100, null);

        // register operation
        Operation operation = new Operation(operationUuid, Lang.get("physical.bmr.get.iso.operation.name"), progressListener);
        operationService.register(operation);

        return operation;
    }

    /**
     * Unregister operation
     *
     * @param event
     *            event
     */
    private void unregisterOperation(BmrStartGetIsoEvent event) {
        // It unregisters by the UUID that is stored on the event at the moment of the call.
        operationService.unregister(event.getOperationUuid());
    }

    /**
     * Depending on request, provide path to output file.
     *
     * @return File if the request is coming from a remote MSP, null otherwise
     */
    public File getOutputFile() {
        // A remote MSP request gets a file whose relative name comes from
        // getImageFileNameToBrowser. Every other request gets null.
        if (!DownloadUtils.isRequestFromRemoteMsp()) {
            return null;
        }
        return new File(getImageFileNameToBrowser());
    }

    /**
     * Create output stream.
     * @param outputFile
     *            file to download
     * @return output stream
     * @throws IOException
     *             thrown when an input or output exception occurred
     */
    public OutputStream createOutputStream(File outputFile) throws IOException {
        if (DownloadUtils.isRequestFromRemoteMsp()) {
            // This expects the non-null file that getOutputFile returns for the same remote MSP
            // request.
            return Files.newOutputStream(outputFile.toPath());
        } else {
            final CallMetadata callMetadata = CallContext.getCallMetadata();
            // The current call's response is set up as a file download named by
            // getImageFileNameToBrowser before its output stream is taken. The response and
            // request are cast to the wrapped implementations.
            ExtDirectWebUtils.prepareFileResponse((WrappedHttpResponseImpl) callMetadata.getResponse(),
                    (WrappedHttpRequestImpl) callMetadata.getRequest(), getImageFileNameToBrowser(), null);
            // wrap the response stream so that the security context is preserved while writing
            return WebUtils.wrapResponseStreamToPreserveSecurityContext(
                    ((WrappedHttpResponseImpl) callMetadata.getResponse()).getOutputStream());
        }

    }

    /**
     * Get bare metal recovery ISO file for linux.
     *
     * @return bare metal recovery ISO file
     */
    private File getBmrIsoFileForLinux() throws PackageStorageException {
        // The request asks package storage for the ISO form of the Linux x86_64 bare metal
        // recovery image, with setDownload set to false.
        GetPackageRequest request = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.BARE_METAL_RECOVERY_IMAGE)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ISO)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setDownload(false);
        // Failures from package storage propagate as PackageStorageException. getFailureReason
        // maps that exception to the download reason when it is the deepest cause.
        return packageStorageService.getPackage(request).getPackageFile();
    }
}
