/*
 * Supplies the direct connect package link and decides whether an existing copy must be replaced.
 * getDownloadInfo reads the product update info and picks the Linux or Windows link stored under
 * the running product's short version. The base class then downloads, checks the hash and renames.
 * When a file already exists, the isDownloadRequired here replaces the base hash check: .exe files
 * are always fetched again, and other files are compared by the version entry inside the local and
 * remote tar.gz archives.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse.DownloadLinkInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ArchiveUtils;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Integration for downloading direct connect package.
 * <p>
 * Compares only first 4 sub-versions for considering candidates for download.
 *
 */
@Component
public class DownloadActiveDirectConnectPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

    /**
     * A new random value on each class load, so it differs after every restart. The base class
     * registers and looks up this integration's single running download under it, apart from other
     * integrations.
     */
    private static final String OPERATION_UUID = UUID.randomUUID().toString();

    private static final String PRODUCT_TYPE_WINDOWS_TOKEN = "windows";
    private static final String PRODUCT_TYPE_LINUX_TOKEN = "linux";

    private static final String VERSION_FILE = "version";
    private static final String EXE_EXTENSION = ".exe";

    //region ABSTRACT IMPLEMENTATIONS

    @Override
    protected DownloadLinkInfo getDownloadInfo(PACKAGE_OS packageOs, File targetFile,
                                               boolean dependencyMode) throws PackageStorageException {
        ProductUpdateCheckResponse updateCheckResponse;
        try {
            // Both failures are logged and rethrown as a PackageStorageException whose message key
            // matches the cause; the base download wraps it again.
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);

        } catch (SignatureNotValidException ex) {
            alerter.error(ex);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.link." +
                    "digital.signature.invalid"));

        } catch (UpdateCheckServiceException ex) {
            alerter.error(ex);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.download." +
                    "generic.link.inaccessible"));
        }

        // The short product version is the key into both link maps, so a map without an entry for
        // it fails the lookup.
        String currentVersion = VersionService.getProductVersion().getShortVersion();

        if (packageOs == PACKAGE_OS.LINUX) {
            Map<String, DownloadLinkInfo> linkMap = updateCheckResponse.getProductVersionLinuxTransporterDownloadLinkMap();

            // A null map and a missing key both end in the same OS-specific error, with the token
            // filling the message.
            if (linkMap != null && linkMap.containsKey(currentVersion)) {
                return linkMap.get(currentVersion);
            }

            throw new PackageStorageException(Lang.toKey("services.transporter.storage.download", PRODUCT_TYPE_LINUX_TOKEN));
        } else if (packageOs == PACKAGE_OS.WINDOWS) {
            Map<String, ProductUpdateCheckResponse.DownloadLinkInfoWrapper> linkWrapperMap =
                    updateCheckResponse.getProductVersionActiveTransporterDownloadLinkMap();

            if (linkWrapperMap != null && linkWrapperMap.containsKey(currentVersion)) {
                ProductUpdateCheckResponse.DownloadLinkInfoWrapper wrapper = linkWrapperMap.get(currentVersion);
                // Only the Windows link of the wrapper is used for this OS.
                return wrapper.getWindows();
            }
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.download",
                    PRODUCT_TYPE_WINDOWS_TOKEN));
        }

        // Any other OS value gets the generic inaccessible message.
        throw new PackageStorageException(Lang.toKey(
                "services.transporter.storage.download.generic.link.inaccessible"));
    }

    /**
     * Performs no checks, so the base class's validation before and after a download passes for
     * every file.
     */
    @Override
    public void validatePackage(File packageFile) throws PackageStorageException {
    }

    //endregion

    //region OVERRIDE

    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    //endregion

    //region "isDownloadRequired()" STRATEGIES

    @Override
    protected boolean isDownloadRequired(File targetFile, String downloadUrl,
                                         DownloadLinkInfo linkInfo) throws Exception {
        try {
            boolean download = false;

            // Default reason from the common.na key, replaced only when a version cannot be read;
            // it is logged with the result.
            String reason = Lang.getEnglish("common.na");

            // exe file exists, perform no version check
            if (targetFile.isFile() && targetFile.getName().toLowerCase().endsWith(EXE_EXTENSION)) {
                return true;
            }

            // perform version check for downloaded package (tar.gz)
            String localVersion = ArchiveUtils.extractTarGzEntryContentAsString(targetFile, VERSION_FILE, true);
            // Reads the same entry from the remote archive at the resolved URL passed in by the
            // base class, so no full download is needed for the check.
            String remoteVersion = ArchiveUtils.extractTarGzEntryContentAsString(new URL(downloadUrl), VERSION_FILE, true);

            if (localVersion == null || remoteVersion == null) {
                download = true;
                reason = Lang.getEnglish("services.active.transporter.storage.download.reason");

            } else {
                // compare
                int result = VersionComparator.compare(localVersion, remoteVersion, 4);

                // A negative result, local behind remote, triggers the download; equal or newer
                // local versions keep the file.
                if (result < 0) {
                    download = true;
                }
            }

            alerter.l7info("services.active.transporter.storage.download.check.result",
                    download, reason, localVersion, remoteVersion);

            return download;

        } catch (Exception ex) {
            // Any failure reading either archive is logged and answers false, so the base class
            // keeps the existing file and logs a skip.
            alerter.error(ex);
            return false;
        }
    }

    //endregion

}
