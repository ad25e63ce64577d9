/*
 * Supplies the agent installer link to the base download flow. It reads the product update info,
 * looks up the entry for the running product's short version and returns that entry's Windows or
 * Linux link. Hash-based isDownloadRequired and the empty validatePackage come from the base class
 * unchanged. Its own random operation id gives it a separate single-download slot in the operation
 * service.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse.DownloadLinkInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Integration for agent installer package downloading
 *
 */
@Component
public class DownloadAgentPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

    /**
     * A new random value on each class load; the base class registers, polls and removes the
     * running download under this id.
     */
    private static final String OPERATION_UUID = UUID.randomUUID().toString();

    //region BASE

    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    //endregion BASE

    //region CONCRETE

    @Override
    protected DownloadLinkInfo getDownloadInfo(PACKAGE_OS packageOs, File targetFile,
                                               boolean dependencyMode) throws PackageStorageException {

        ProductUpdateCheckResponse updateCheckResponse;
        try {
            // Signature and other update check failures are logged and rethrown with distinct
            // message keys, ending this download attempt.
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);

        } catch (SignatureNotValidException ex) {
            alerter.error(ex);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.link.digital.signature.invalid"));

        } catch (UpdateCheckServiceException e) {
            alerter.error(e);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.link.inaccessible"));
        }

        Map<String, ProductUpdateCheckResponse.DownloadLinkInfoWrapper> productVersionAgentDownloadLinkMap =
                updateCheckResponse.getProductVersionAgentDownloadLinkMap();
        // The short version is the only lookup key, so update info lacking that version ends in
        // the second error below.
        String currentProductVersion = VersionService.getProductVersion().getShortVersion();

        // The two message keys tell a missing map apart from a map without the current version.
        if (productVersionAgentDownloadLinkMap == null) {
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.agent.no.download.link1"));
        }

        if (!productVersionAgentDownloadLinkMap.containsKey(currentProductVersion)) {
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.agent.no.download.link2"));
        }

        ProductUpdateCheckResponse.DownloadLinkInfoWrapper wrapper = productVersionAgentDownloadLinkMap.get(currentProductVersion);
        // Windows (and physical Windows) machines get the Windows link, the others the Linux one. targetFile and
        // dependencyMode do not affect the result.
        return packageOs.isWindows() ? wrapper.getWindows() : wrapper.getLinux();
    }

    //endregion CONCRETE

}
