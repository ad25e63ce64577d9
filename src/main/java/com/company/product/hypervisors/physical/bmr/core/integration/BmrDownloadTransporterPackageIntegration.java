/*
 * Supplies the download step for the recovery ISO package as a Spring component. The inherited
 * download flow calls these overrides: getDownloadInfo reads the product update information, picks
 * the ISO entry for the running product's short version and returns its link and checksum.
 * isDownloadRequired always answers true, so an already present archive never skips the download.
 * Update-service errors and a missing ISO entry are turned into PackageStorageException with a
 * localized key.
 */
package com.company.product.hypervisors.physical.bmr.core.integration;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.operation.AbstractDownloadTransporterPackageIntegration;
import com.company.product.services.util.version.VersionService;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so the inherited services such as updateCheckService and
 * alerter are supplied by the container.
 */
@Component
public class BmrDownloadTransporterPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

    //region [Fields]

    private static final String OPERATION_UUID = UUID.randomUUID().toString();

    //endregion

    //region [Protected methods]

    @Override
    public String getOperationUuid() {
        // The id is generated once, when the class is initialized, and the same value is returned
        // for every call during that run.
        return OPERATION_UUID;
    }

    /**
     * Ignores the existing file, URL and link info and always returns true, so each run downloads
     * the package again.
     */
    @Override
    protected boolean isDownloadRequired(final File currentZipFile, String downloadUrl,
                                         final ProductUpdateCheckResponse.DownloadLinkInfo info) throws Exception {

        return true;
    }

    /**
     * The result does not depend on packageOs, targetFile or onLine; only the update response and
     * the product version decide it.
     */
    @Override
    protected ProductUpdateCheckResponse.DownloadLinkInfo getDownloadInfo(final PackageStorageConstants.PACKAGE_OS packageOs,
                                                                          final File targetFile,
                                                                          final boolean onLine) throws PackageStorageException {


        ProductUpdateCheckResponse response =  null;
        try {
            // Both caught exceptions are logged through the alerter and then rethrown as
            // PackageStorageException, so callers see a single exception type with a message key
            // that tells the signature failure apart from an unreachable update source.
            response = updateCheckService.readProductUpdateInfo(false);
        } catch (SignatureNotValidException e) {
            alerter.error(e);
            throw new
                    PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.link.digital.signature.invalid"));

        } catch (UpdateCheckServiceException e) {
            alerter.error(e);
            throw new
                    PackageStorageException(Lang.toKey("services.transporter.storage.download.generic.link.inaccessible"));
        }

        // The short product version is the lookup key; the map must hold an entry for exactly that
        // string or no link is returned.
        String productVersion = VersionService.getProductVersion().getShortVersion();
        Map<String, ProductUpdateCheckResponse.BmrDownloadLinkInfo> bmrIsoMap = response.getBmrIsoMap();

        // Two distinct keys separate "response carries no ISO map at all" from "map exists but has
        // no entry for this version".
        if (bmrIsoMap == null) {
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.bmr.iso.no.download.link1"));
        }
        if (!bmrIsoMap.containsKey(productVersion)) {
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.bmr.iso.no.download.link2"));
        }
        ProductUpdateCheckResponse.BmrDownloadLinkInfo bmrDownloadLinkInfo = bmrIsoMap.get(productVersion);
        // The ISO entry's checksum is copied into the hash slot of the generic link info, which
        // lets the inherited download check the file against it.
        return new ProductUpdateCheckResponse.DownloadLinkInfo().setLink(bmrDownloadLinkInfo.getLink()).setHash(bmrDownloadLinkInfo.getChecksum());
    }

    //endregion
}
