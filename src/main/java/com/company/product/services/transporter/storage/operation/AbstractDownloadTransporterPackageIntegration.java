package com.company.product.services.transporter.storage.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse.DownloadLinkInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.operations.DownloadTransporterPackageOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.HashUtils;
import com.company.product.utils.HashUtils.TYPE;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.net.ExistsResponse;
import com.company.product.utils.net.HttpUtils;

import java.io.File;
import java.net.SocketTimeoutException;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract {@link DownloadTransporterPackageIntegration} implementation
 *
 */
public abstract class AbstractDownloadTransporterPackageIntegration implements DownloadTransporterPackageIntegration {

    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected UpdateCheckService updateCheckService;

    // Frequency how often check download process status
    private static final long WAIT_CHECK_DOWNLOAD_PACKAGE = 15000L;

    /**
     * Static, so one lock is shared by every subclass. Registration by different integrations is
     * serialized, though each checks only its own operation UUID.
     */
    protected static final Object LOCK = new Object();

    //region CORE

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(File targetFile, PACKAGE_OS packageOs, boolean dependencyMode,
                    ProgressListener progressListener) throws PackageStorageException {
        // A failure is rethrown only when no file exists at the target. Otherwise it is just
        // logged and the existing file stays in use.
        try {
            download(targetFile, packageOs, dependencyMode, progressListener);
        } catch (Throwable t) {
            // if the download fails but the file already exists, keep using it and only log the error
            if (!targetFile.exists()) {
                throw t;
            }

            alerter.error(t);
        }
    }

    private void download(File targetFile, PACKAGE_OS packageOs, boolean dependencyMode,
                          ProgressListener progressListener) throws PackageStorageException {
        // Package downloading may be running only in single thread. In other case in heavy package storage usage,
        // package storage may try to perform  a lot of simultaneous downloading processes.
        boolean operationCreated = false;
        try {
            // This code should be quick
            if (getOperation() == null) {
                synchronized (LOCK) {
                    if (getOperation() == null) {
                        registerOperation(progressListener);
                        operationCreated = true;

                    }
                }
            }

            // Only the thread that registered downloads. Every other thread polls until that
            // operation is unregistered.
            if (operationCreated) {
                runDownload(targetFile, packageOs, dependencyMode, progressListener);
            } else {
                // Wait till the file is downloaded in other thread
                waitForDownloadInOtherThread(progressListener);
            }

            // Waiting threads do not learn whether the other download succeeded, so the file's
            // presence is the success test for them too.
            if (!targetFile.exists()) {
                throw new PackageStorageException(Lang.toKey(
                        "services.transporter.storage.no.file.after.download",
                        targetFile.getName()));
            }

        } catch (Throwable t) {
            // Everything is wrapped, including PackageStorageExceptions thrown above, so callers
            // see one exception type.
            throw new PackageStorageException(t);
        } finally {
            // Unregistering in finally lets waiting threads stop polling even when the download
            // throws.
            if (operationCreated) {
                unregisterOperation();
            }
        }
    }

    private void runDownload(File targetFile, PACKAGE_OS packageOs, boolean dependencyMode,
                             ProgressListener progressListener) throws PackageStorageException {
        // Download file to temporary area and trigger move it to actual destination
        boolean deleteTemporaryFile = false;
        File temporaryFile = null;
        try {
            String targetFileName = targetFile.getName();

            DownloadLinkInfo linkInfo = getDownloadInfo(packageOs, targetFile, dependencyMode);
            String url = linkInfo.getLink();

            alerter.l7info("services.transporter.storage.download.url", targetFileName, url);
            // The link is probed before any local file is touched, so an unreachable link leaves
            // the old file in place.
            ExistsResponse existsResponse = HttpUtils.exists(url);

            if (!existsResponse.isExists()) {
                if (existsResponse.getException() != null) {
                    alerter.error(existsResponse.getException());
                } else if (existsResponse.getHttpCode() != 0) {
                    alerter.l7error("services.transporter.storage.download.failed", targetFileName,
                            existsResponse.getHttpCode(), existsResponse.getHttpMessage());
                }

                throw new PackageStorageException(Lang.toKey(getDownloadFailedOnUrlDetectionKey()));
            }

            // Later steps use the target URL reported by the probe, not the link from the update
            // info.
            url = existsResponse.getTargetUrl().toExternalForm();

            boolean downloadRequired = true;

            // If validating the old file or checking it throws, the error is only logged and
            // downloadRequired stays true, so the file is fetched again.
            boolean oldFileExists = targetFile.exists();
            if (oldFileExists) {
                try {
                    validatePackage(targetFile);
                    if (!isDownloadRequired(targetFile, url, linkInfo)) {
                        downloadRequired = false;
                    }

                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            if (downloadRequired) {
                if (oldFileExists) {
                    boolean deleted = false;
                    try {
                        deleted = targetFile.delete();
                    } catch (Throwable e) {
                        alerter.error(e);
                    }

                    // A file that cannot be deleted is kept and no download happens. The method
                    // returns normally and the old file is used.
                    if (!deleted) {
                        alerter.l7warn("services.transporter.storage.download.skip.delete", targetFileName);
                        return;
                    }
                }

                alerter.l7info("services.transporter.storage.download.start", targetFileName,
                        existsResponse.getContentLength(), url);
                DateTime start = DatetimeUtils.getCurrentDatetime();

                try {

                    // first download file to temporary location and then perform verification
                    temporaryFile = new File(targetFile.getAbsolutePath() + ".tmp");
                    // Removes a leftover from an earlier attempt. The result is ignored because
                    // the file usually does not exist.
                    temporaryFile.delete();

                    // Set only once temporaryFile is assigned, so the catch block never deletes a
                    // null or unrelated file.
                    deleteTemporaryFile = true;

                    HttpUtils.downloadToFile(url, temporaryFile, progressListener);
                } catch (SocketTimeoutException e) {
                    alerter.error(e);
                    throw new PackageStorageException(Lang.toKey(getDownloadTimedOutKey()));
                }

                if (linkInfo.getHash() != null) {
                    String localHash = HashUtils.calculate(temporaryFile, TYPE.SHA256);
                    if (!linkInfo.getHash().equalsIgnoreCase(localHash)) {
                        throw new PackageStorageException(Lang.toKey(getDownloadFailedOnWrongHashKey()));
                    }
                    alerter.l7info("services.transporter.storage.download.hash", targetFileName, localHash);
                }

                // The target was deleted above, so the rename does not have to overwrite an
                // existing file.
                if (!temporaryFile.renameTo(targetFile)) {
                    throw new PackageStorageException(
                            Lang.toKey("services.transporter.storage.rename.failed", temporaryFile, targetFile));
                }

                DateTime end = DatetimeUtils.getCurrentDatetime();

                int seconds = Seconds.secondsBetween(start, end).getSeconds();
                // Bytes per second in whole seconds: 30,000,000 bytes in 12 s gives 2,500,000.
                // Downloads under one second report 0 instead of dividing by zero.
                long speed = seconds == 0 ? 0 : (targetFile.length() / seconds);

                alerter.l7info("services.transporter.storage.download.finish", targetFileName,
                        RenderingUtils.prettySeconds(seconds).toEnglishString(),
                        RenderingUtils.prettyBiPSEn(speed));

                // Validation runs on the final file, after the rename and the hash check.
                try {
                    validatePackage(targetFile);
                } catch (Throwable t) {
                    FileUtils.deleteQuietly(targetFile);
                    throw t;
                }

            } else {
                alerter.l7info("services.transporter.storage.download.skip.version", targetFileName);
            }
        } catch (Throwable t) {
            if (deleteTemporaryFile) {
                FileUtils.deleteQuietly(temporaryFile);
            }

            throw new PackageStorageException(t);
        }
    }

    /**
     * @return message key "...checksum invalid"
     */
    protected String getDownloadFailedOnWrongHashKey() {
        return "services.transporter.storage.download.generic.checksum.invalid";
    }

    /**
     * @return message key "...timed out"
     */
    protected String getDownloadTimedOutKey() {
        return "services.transporter.storage.download.generic.timed.out";
    }

    /**
     * @return message key "...link inaccessible"
     */
    protected String getDownloadFailedOnUrlDetectionKey() {
        return "services.transporter.storage.download.generic.inaccessible";
    }

    /**
     * @param dependencyMode - whether info should be retrieved for package or it's dependencies. See method
     *                       {@link DownloadTransporterPackageIntegration#isDependencyDownloadSupported(String)} also
     * @return info required for package downloading. See method {@link #isDownloadRequired(File, String,
     * DownloadLinkInfo)} also
     */
    protected abstract DownloadLinkInfo getDownloadInfo(PACKAGE_OS packageOs, File targetFile,
                                                        boolean dependencyMode) throws PackageStorageException;

    /**
     * @param downloadUrl - URL from which file will be downloaded if download is requires
     * @return <code>true</code> if any aspects require to download package before using it,
     * <code>false</code> otherwise
     */
    protected boolean isDownloadRequired(File targetFile, String downloadUrl,
                                         @N DownloadLinkInfo linkInfo) throws Exception {
        // The hash comparison ignores case. Without a hash there is nothing to compare, so the
        // file is always downloaded again.
        if (linkInfo != null && linkInfo.getHash() != null) {
            String localHash = HashUtils.calculate(targetFile, TYPE.SHA256);
            return !linkInfo.getHash().equalsIgnoreCase(localHash);
        }
        return true;
    }

    //endregion

    //region STUBS

    /**
     * @return whether download operation is supported for package with passed file name
     */
    @Override
    public boolean isDependencyDownloadSupported(String fileName) {
        // By default dependencies of every package may be downloaded.
        return true;
    }

    /**
     * Validate whether package is able to perform requested operation (e.g. start, stop, etc...).
     *
     * @param packageFile - existing package file
     * @throws PackageStorageException - case if package is not valid in common (e.g. it doesn't contain script,...).
     *                                 Don't throw exception if package might be valid but now is not able to run
     *                                 required operation (e.g. is running, was not started, previous attempt to run was
     *                                 failed, ...). Log error instead
     */
    @Override
    public void validatePackage(File packageFile) throws PackageStorageException {

    }

    //endregion

    //region SERVICES

    /**
     * @return the running download operation, or <code>null</code> if there is none
     */
    public Operation getOperation() {
        // The lookup runs as master, so the operation is found whichever user the calling thread
        // runs as.
        return (Operation) new RunAsClosure() {
            @Override
            public <T> T execute() {
                return (T) operationService.get(getOperationUuid());
            }
        }.runAsMasterNoException();
    }

    private void unregisterOperation() {
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                operationService.unregister(getOperationUuid());
                return null;
            }
        }.runAsMasterNoException();
    }

    private void registerOperation(ProgressListener progressListener) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                operationService.register(new DownloadTransporterPackageOperation(getOperationUuid(),
                        Lang.get("services.transporter.storage.operation.name"), progressListener));
                return null;
            }
        }.runAsMasterNoException();
    }

    private void waitForDownloadInOtherThread(ProgressListener progressListener) throws InterruptedException,
            ExecutionStoppedException {
        // Polls every 15 s and checks for a stop request before each sleep. The loop lasts at
        // least one interval even if the other download has already finished.
        while (true) {
            if (progressListener != null) {
                progressListener.assertNotStopped();
            }

            Thread.sleep(WAIT_CHECK_DOWNLOAD_PACKAGE);

            Operation operation = getOperation();
            if (operation == null) {
                break;
            } else {
                if (progressListener != null) {
                    // Mirrors the other thread's progress into this caller's listener.
                    progressListener.report(operation.getProgressListener().getCurrentProgress());
                }
            }
        }
    }

    //endregion

}
