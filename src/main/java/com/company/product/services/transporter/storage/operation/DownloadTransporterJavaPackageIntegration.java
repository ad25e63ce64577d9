/*
 * Supplies the download link for the Windows Java transporter package from the signed product
 * update information, keyed by the running product's short version. The inherited
 * updateCheckService is read first. A bad signature or any other update-check failure is logged
 * through the inherited alerter and rethrown as a PackageStorageException with a generic message
 * key. A missing map or version entry raises the Java-specific no-link key.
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
public class DownloadTransporterJavaPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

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

        final Map<String, ProductUpdateCheckResponse.DownloadLinkInfo>
                productVersionWindowsJavaTransporterDownloadLinkMap = updateCheckResponse.getProductVersionWindowsJavaTransporterDownloadLinkMap();
        final String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        // Both a null map and a missing version key fall through to the exception below.
        if (productVersionWindowsJavaTransporterDownloadLinkMap != null && productVersionWindowsJavaTransporterDownloadLinkMap.containsKey(currentProductVersion))
            return productVersionWindowsJavaTransporterDownloadLinkMap.get(currentProductVersion);
        throw new PackageStorageException(Lang.toKey("services.transporter.storage.java.no.download.link"));
    }
}
