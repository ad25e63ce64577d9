/*
 * Supplies download links for the Linux transporter package and, in dependency mode, for the Linux
 * Java package. Both come from the signed product update information and are keyed by the running
 * product's short version. Dependency downloads are reported as supported for every file name.
 * Update-check failures are logged through the inherited alerter and rethrown as
 * PackageStorageException with generic keys.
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
public class DownloadTransporterLinuxPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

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
        return true;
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

        // dependencyMode switches the lookup to the Java link map, so a dependency download gets
        // the Java package for the current version rather than the transporter itself.
        final Map<String, ProductUpdateCheckResponse.DownloadLinkInfo> linkMap = dependencyMode
                ? updateCheckResponse.getProductVersionLinuxJavaTransporterDownloadLinkMap()
                : updateCheckResponse.getProductVersionLinuxTransporterDownloadLinkMap();

        final String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        if (linkMap != null && linkMap.containsKey(currentProductVersion)) return linkMap.get(currentProductVersion);
        // The message includes the target file's name, so the user sees which file had no link;
        // targetFile must therefore not be null when no link is found.
        throw new PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.no.link", targetFile.getName()));
    }
}
