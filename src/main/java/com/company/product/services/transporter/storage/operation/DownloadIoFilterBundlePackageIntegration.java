/*
 * Finds the download link of a real-time replication I/O filter bundle in the product update
 * information, for the download flow of the base class. getDownloadInfo reads the update
 * information and logs any failure. It turns a bad signature and an unreachable source into two
 * distinct storage errors. It also fails when no link carries the target file's exact name.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Supplies the links of the real-time replication I/O filter bundles, by the bundle's file name.
 */
@Component
public class DownloadIoFilterBundlePackageIntegration extends AbstractDownloadTransporterPackageIntegration {

    /**
     * The uuid is generated once per class load and shared by every instance, so it changes on
     * each server start.
     */
    private final static String OPERATION_UUID = UUID.randomUUID().toString();

    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    @Override
    protected ProductUpdateCheckResponse.DownloadLinkInfo getDownloadInfo(PackageStorageConstants.PACKAGE_OS packageOs, File targetFile,
                                                                          boolean dependencyMode) throws PackageStorageException {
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
        // The lookup uses the exact file name describe built, for example
        // real-time-replication-io-filter-vaio7-linux-x86-64.zip. The OS and dependency mode play
        // no part in it.
        Map<String, ProductUpdateCheckResponse.DownloadLinkInfo> links = updateCheckResponse.getIoFilterBundleDownloadLinkMap();
        if (links != null && links.containsKey(targetFile.getName())) {
            return links.get(targetFile.getName());
        }
        throw new PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.no.link", targetFile.getName()));
    }
}
