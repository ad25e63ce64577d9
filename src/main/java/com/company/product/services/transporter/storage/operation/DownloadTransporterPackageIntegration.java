package com.company.product.services.transporter.storage.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageException;

import java.io.File;

/**
 * Downloads one kind of package (transporter for an OS, agent, OVA, disk, Java, active direct connect installer) to
 * the package storage, from the link the product update information gives for the running version.
 */
public interface DownloadTransporterPackageIntegration {

    /**
     * The uuid the running download is registered under, one per integration.
     */
    String getOperationUuid();

    /**
     * Downloads the package (or, in dependency mode, the dependency named by the target file) to the target file,
     * unless the file there is current. Only one download per integration runs at a time; other callers wait.
     */
    void run(File targetFile, PACKAGE_OS packageOs, boolean dependencyMode, ProgressListener progressListener)
            throws PackageStorageException;

    /**
     * Whether the dependency file with that name can be downloaded too.
     */
    boolean isDependencyDownloadSupported(String fileName);

    /**
     * Fails when the package file cannot be used at all (e.g. a broken archive).
     */
    void validatePackage(File packageFile) throws PackageStorageException;
}
