/*
 * Handles the OVA appliance package for the transporter. It finds the download link, decides
 * whether a file already on disk needs replacing, and checks a downloaded file's format.
 * getDownloadInfo reads the signed update information by short version and uses distinct keys for
 * a missing map and a missing version. isDownloadRequired compares the OVF descriptors of the
 * local file and the remote URL, preferring their version strings and falling back to comparing
 * the whole descriptors, then logs the decision and its reason. validatePackage rejects a file
 * that exists but fails OvaFileUtils.isValid.
 */
package com.company.product.services.transporter.storage.operation;

import com.company.product.services.home.updateCheck.core.SignatureNotValidException;
import com.company.product.services.home.updateCheck.core.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.OvaFileUtils;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DownloadTransporterOvaPackageIntegration extends AbstractDownloadTransporterPackageIntegration {

    /**
     * Random per class load, so the operation id is stable within a process but changes on
     * restart.
     */
    private final static String OPERATION_UUID = UUID.randomUUID().toString();

    @Override
    public void validatePackage(final File packageFile) throws PackageStorageException {
        // A missing file passes without error, so only content that is present and invalid is
        // rejected.
        if (!packageFile.exists()) return;
        if (!OvaFileUtils.isValid(packageFile))
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.va.corrupted.or.incorrect.format"));
    }

    @Override
    public String getOperationUuid() {
        return OPERATION_UUID;
    }

    @Override
    protected boolean isDownloadRequired(final File
                                                 targetFile, String downloadUrl,
                                         ProductUpdateCheckResponse.DownloadLinkInfo linkInfo) throws Exception {

        boolean download = false;
        // Stays at the not-applicable text when both versions are present and match, since that
        // branch sets no reason.
        String reason = Lang.get("common.na");

        /*get local and remote ovf descriptor contents*/
        String localOvfDescriptor = OvaFileUtils.readOvfDescriptor(targetFile);
        String remoteOvfDescriptor = OvaFileUtils.readOvfDescriptor(downloadUrl);

        /*get versions from respective ovf descriptors*/
        if (!StringUtils.isEmpty(localOvfDescriptor) && !StringUtils.isEmpty(remoteOvfDescriptor)) {


            /*get local and remote associated version*/
            String localVersion = OvaFileUtils.readOvfVersion(localOvfDescriptor);
            String remoteVersion = OvaFileUtils.readOvfVersion(remoteOvfDescriptor);



            /*
                If both versions are available,
                download only when they are unequal
             */

            if (!StringUtils.isEmpty(localVersion) && !StringUtils.isEmpty(remoteVersion)) {
                // Versions are compared ignoring case. Local "1.0" and remote "1.1" trigger a
                // download with reason3, while "1.0" and "1.0" leave download false.
                if (!localVersion.equalsIgnoreCase(remoteVersion)) {
                    download = true;

                    reason = Lang.get("services.transporter.storage.va.download.reason3", localVersion, remoteVersion);
                }
            } else if (localOvfDescriptor.equals(remoteOvfDescriptor)) {

                // Reached when at least one version is empty but the two descriptors are
                // identical, so the existing file is kept.
                reason = Lang.get("services.transporter.storage.va.download.reason4");
            } else {
                // At least one version is missing and the descriptors differ, so the file is
                // replaced.
                download = true;

                reason = Lang.get("services.transporter.storage.va.download.reason2");
            }
        } else {
            download = true;

            reason = Lang.get("services.transporter.storage.va.download.reason1");
        }

        // Logs the decision and its reason on every path, including when no download happens.
        alerter.l7info("services.transporter.storage.va.download.check.result", download, reason);
        return download;
    }

    @Override
    protected String getDownloadFailedOnUrlDetectionKey() {
        return "services.transporter.storage.va.inaccessible";
    }

    @Override
    protected String getDownloadTimedOutKey() {
        return "services.transporter.storage.va.download.timed.out";
    }

    @Override
    protected String getDownloadFailedOnWrongHashKey() {
        return "services.transporter.storage.va.download.checksum.invalid";
    }

    @Override
    protected ProductUpdateCheckResponse.DownloadLinkInfo getDownloadInfo(PackageStorageConstants.PACKAGE_OS packageOs, File targetFile, boolean dependencyMode) throws PackageStorageException {
        ProductUpdateCheckResponse updateCheckResponse;

        try {
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (final SignatureNotValidException ex) {
            alerter.error(ex);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.va.download.link.digital.signature.invalid"));
        } catch (final UpdateCheckServiceException e) {
            alerter.error(e);
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.va.download.link.inaccessible"));
        }

        final Map<String, ProductUpdateCheckResponse.DownloadLinkInfo>
                productVersionVmwareTransporterVaDownloadLinkMap = updateCheckResponse.getProductVersionVmwareTransporterVaDownloadLinkMap();
        final String currentProductVersion = VersionService.getProductVersion().getShortVersion();

        // A null map and a missing version entry get separate keys, link1 and link2. The message
        // therefore tells whether the update information had no appliance links at all or none for
        // this version.
        if (productVersionVmwareTransporterVaDownloadLinkMap == null)
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.va.no.download.link1"));
        if (!productVersionVmwareTransporterVaDownloadLinkMap.containsKey(currentProductVersion))
            throw new PackageStorageException(Lang.toKey("services.transporter.storage.va.no.download.link2"));
        return productVersionVmwareTransporterVaDownloadLinkMap.get(currentProductVersion);
    }
}
