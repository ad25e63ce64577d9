/*
 * Supplies download links for the Windows transporter package and for its dependent files, both
 * from the signed product update information. Dependency downloads are allowed only for file names
 * listed in PackageStorageConstants.DEPENDENT_FILES_DOWNLOAD_SUPPORTED. In dependency mode the
 * link is looked up by the target file's name in a plain name-to-URL map and wrapped in a new
 * DownloadLinkInfo without a hash; otherwise it is looked up by the running product's short
 * version. Update-check failures are logged and rethrown as PackageStorageException with generic
 * keys.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class DownloadTransporterWindowsPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

    /**
     * Random per class load, so the operation id is stable within a process but changes on
     * restart.
     */
    private final static String OPERATION_UUID = UUID.randomUUID().toString();

    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    @Override
    public boolean isDependencyDownloadSupported(final String fileName) {
        // Only names in the constant collection qualify; any other name returns false.
        return PackageStorageConstants.DEPENDENT_FILES_DOWNLOAD_SUPPORTED.contains(fileName);
    }

    @Override
    protected ProductUpdateCheckResponse.DownloadLinkInfo getDownloadInfo(PackageStorageConstants.PACKAGE_OS packageOs, File targetFile, boolean dependencyMode) throws PackageStorageException {
        ProductUpdateCheckResponse updateCheckResponse;

        try {
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (final SignatureNotValidException ex) {
            alerter.error(ex);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.link.digital.signature.invalid"));
        } catch (final UpdateCheckServiceException e) {
            alerter.error(e);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.link.inaccessible"));
        }

        // Dependency lookups ignore the product version. For example, a target file named "a.exe"
        // returns the URL stored under "a.exe", whatever version is running.
        if (dependencyMode) {
            final Map<String, String> vcRedistDownloadLinkMap = updateCheckResponse.getVcRedistDownloadLinkMap();
            // The name-to-URL map carries no hash, so the returned info has its hash explicitly
            // set to null.
            if (vcRedistDownloadLinkMap != null && vcRedistDownloadLinkMap.containsKey(targetFile.getName()))
                return new ProductUpdateCheckResponse.DownloadLinkInfo()
                        .setLink(vcRedistDownloadLinkMap.get(targetFile.getName()))
                        .setHash(null);
            // A missing map or name throws here and never falls through to the version lookup.
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.no.link", targetFile.getName()));
        }

        final Map<String, ProductUpdateCheckResponse.DownloadLinkInfo> productVersionWindowsTransporterDownloadLinkMap = updateCheckResponse.getProductVersionWindowsTransporterDownloadLinkMap();
        final String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        if (productVersionWindowsTransporterDownloadLinkMap != null && productVersionWindowsTransporterDownloadLinkMap.containsKey(currentProductVersion)) {
            return productVersionWindowsTransporterDownloadLinkMap.get(currentProductVersion);
        }

        throw new PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.no.link", targetFile.getName()));
    }
}
