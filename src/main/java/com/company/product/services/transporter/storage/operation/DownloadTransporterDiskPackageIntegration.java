/*
 * Supplies the download link for the transporter disk package, taken from the signed product
 * update information and keyed by the running product's short version. getDownloadInfo reads that
 * information through the inherited updateCheckService. Any read failure is reported through the
 * inherited alerter and turned into a PackageStorageException. The three key getters give the
 * message keys used for disk-specific download failures.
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
public class DownloadTransporterDiskPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

    /**
     * Generated once when the class loads, so it stays fixed for the life of the process but
     * differs between runs.
     */
    private final static String OPERATION_UUID = UUID.randomUUID().toString();

    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    @Override
    protected String getDownloadFailedOnWrongHashKey() {
        return "services.transporter.storage.disk.download.checksum.invalid";
    }

    @Override
    protected String getDownloadTimedOutKey() {
        return "services.transporter.storage.disk.download.timed.out";
    }

    @Override
    protected String getDownloadFailedOnUrlDetectionKey() {
        return "services.transporter.storage.disk.inaccessible";
    }

    /**
     * Returns the entry stored under the current short version. For example, if that version is
     * "5.2" and the map holds only "5.1", the call throws with the no-download-link key.
     */
    @Override
    protected ProductUpdateCheckResponse.DownloadLinkInfo getDownloadInfo(PackageStorageConstants.PACKAGE_OS packageOs, File targetFile, boolean dependencyMode) throws PackageStorageException {
        ProductUpdateCheckResponse updateCheckResponse;

        try {
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (final SignatureNotValidException ex) {
            // A bad signature gets its own message key, separate from other update-check failures;
            // both are logged before being wrapped and rethrown.
            alerter.error(ex);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.disk.download.link.digital.signature.invalid"));
        } catch (final UpdateCheckServiceException e) {
            alerter.error(e);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.disk.download.link.inaccessible"));
        }

        final Map<String, ProductUpdateCheckResponse.DownloadLinkInfo>
                productVersionNutanixTransporterDiskDownloadLinkMap = updateCheckResponse.getProductVersionNutanixTransporterDiskDownloadLinkMap();
        final String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        // A null map and a map without the current version both end in the same exception below.
        if (productVersionNutanixTransporterDiskDownloadLinkMap != null && productVersionNutanixTransporterDiskDownloadLinkMap.containsKey(currentProductVersion))
            return productVersionNutanixTransporterDiskDownloadLinkMap.get(currentProductVersion);
        throw new PackageStorageException(Lang.toKey("services.transporter.storage.disk.no.download.link"));
    }
}
