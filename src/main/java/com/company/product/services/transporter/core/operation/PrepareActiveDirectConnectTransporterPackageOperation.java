/*
 * Builds a downloadable Active Direct Connect transporter installer for Windows or Linux and
 * returns a random uuid under which get later finds the file. run fetches the stored installer and
 * fills a create request with address, port, the Base64 form of the application password, the
 * certificate fingerprint and tenant id. The create operation then patches the file, in place for
 * Windows and on a copy for Linux. Only one generation runs at a time, and a second caller fails
 * at once instead of waiting. One package per OS is remembered in volatile fields, and each run
 * clears the entry for its OS before patching, so the old uuid stops resolving even when the new
 * run fails.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectCertificateService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.call.CreateActiveDirectConnectTransporterPackageRequest;
import com.company.product.services.transporter.core.call.PrepareActiveDirectConnectInstallerForDownloadRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PrepareActiveDirectConnectTransporterPackageOperation {
    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private ActiveDirectConnectCertificateService activeDirectConnectCertificateService;

    @Autowired
    private PackageStorageService packageStorageService;

    @Autowired
    private CreateActiveDirectConnectTransporterPackageOperation createActiveDirectConnectTransporterPackageOperation;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Used only through tryLock with no timeout, so an overlapping run fails immediately instead
     * of queuing.
     */
    private final Lock LOCK = new ReentrantLock(true);
    /**
     * Written by run while holding LOCK and read by get without it; volatile makes the latest
     * reference visible to readers.
     */
    private volatile CreatedPackageInfo windowsPackage = null;
    private volatile CreatedPackageInfo linuxPackage = null;

    /**
     * Creates installer package for Active DC Transporter for downloading to customer side.
     *
     * @param request includes ip, port and userId or activeDcAppPassword.
     * @return uuid of the created installer package, or null if the installer could not be patched.
     */
    public String run(PrepareActiveDirectConnectInstallerForDownloadRequest request) throws TransporterServiceException {
        // This throw happens before the try block, so the finally unlock never runs for a lock
        // this thread did not take.
        if (!LOCK.tryLock()) {
            throw new TransporterServiceException(Lang.get("services.transporter.active.dc.installer.generation.in.progress"));
        }
        try {
            // Cleared before any work, so a failed run leaves no package for this OS rather than
            // the previous one.
            invalidateOldPackage(request.isWindowsOs());

            File installerFile = getInstallerFile(request.isWindowsOs());
            // The create request carries all data needed for file modification.
            CreateActiveDirectConnectTransporterPackageRequest createRequest = prepareCreateRequest(request);

            // Stays null when patching throws, which makes run return null instead of a uuid.
            File finalInstallerFile = null;
            try {
                if (request.isWindowsOs()) {
                    createRequest.setFile(installerFile);
                    createActiveDirectConnectTransporterPackageOperation.patchWindowInstallerFile(createRequest);
                    finalInstallerFile = installerFile;
                } else {
                    // The Linux installer is patched on a copy
                    File copiedFile = new File(installerFile.getParent(), "direct-connect-transporter-linux-installer.sh");
                    createRequest.setFile(copiedFile);
                    Files.copy(installerFile.toPath(), copiedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    createActiveDirectConnectTransporterPackageOperation.patchLinuxInstallerFile(createRequest);
                    finalInstallerFile = copiedFile;
                }
            } catch (Throwable e) {
                // A patching failure is only logged; no package is returned then.
                alerter.error(e);
            }

            // Only patching failures lead to null; failures in fetching the installer or building
            // the request throw TransporterServiceException instead.
            if (finalInstallerFile == null) return null;

            return accountNewPackage(request.isWindowsOs(), finalInstallerFile.getAbsolutePath());
        } catch (Exception t) {
            throw new TransporterServiceException(t);
        } finally {
            LOCK.unlock();
        }
    }

    private CreateActiveDirectConnectTransporterPackageRequest prepareCreateRequest(PrepareActiveDirectConnectInstallerForDownloadRequest request) throws Exception {
        // The password is encoded from its UTF-8 bytes, so "abc" becomes "YWJj".
        String appPassword = collectAppPassword(request);
        String fingerprint = activeDirectConnectCertificateService.getFingerprint();
        String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
        String encodedPassword = Base64.getEncoder().encodeToString(appPassword.getBytes(StandardCharsets.UTF_8));

        return new CreateActiveDirectConnectTransporterPackageRequest()
                .setIpAddress(request.getIpAddress())
                .setPort(request.getPort())
                .setActiveDcAppPassword(encodedPassword)
                .setFingerprint(fingerprint)
                .setTenantUuid(tenantUuid);
    }

    private void invalidateOldPackage(boolean isWindows) {
        if (isWindows) {
            windowsPackage = null;
        } else {
            linuxPackage = null;
        }
    }

    /**
     * A new random uuid is made for each successful generation, so a uuid from an earlier run for
     * the same OS no longer matches in get.
     */
    private String accountNewPackage(boolean isWindows, String path) {
        CreatedPackageInfo packageInfo = new CreatedPackageInfo()
                .setUuid(UUID.randomUUID().toString())
                .setPath(path);

        if (isWindows) {
            windowsPackage = packageInfo;
        } else {
            linuxPackage = packageInfo;
        }
        return packageInfo.getUuid();
    }


    /**
     * Both branches set the same package type, form and architecture; only the OS differs.
     */
    private File getInstallerFile(boolean isWindows) throws PackageStorageException {
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setDownload(true);
        if (isWindows) {
            packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS);
            packageRequest.setPackageType(PackageStorageConstants.PACKAGE_TYPE.ACTIVE_TRANSPORTER);
        } else {
            packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX);
            packageRequest.setPackageType(PackageStorageConstants.PACKAGE_TYPE.ACTIVE_TRANSPORTER);
        }
        GetPackageResponse response = packageStorageService.getPackage(packageRequest);
        return response.getPackageFile();
    }


    /**
     * A password given in the request wins, and the user id is used only when that password is
     * null; an empty string is passed on as is.
     */
    private String collectAppPassword(PrepareActiveDirectConnectInstallerForDownloadRequest request) throws UserServiceException {
        if (request.getActiveDcAppPassword() == null) {
            return authenticationService.getApplicationPassword(request.getUserId());
        } else {
            return request.getActiveDcAppPassword();
        }
    }

    /**
     * Returns the file for a uuid from the latest Windows or Linux generation, or null when the
     * uuid matches neither or the file no longer exists or cannot be read.
     */
    public File get(String uuid) throws TransporterServiceException {
        try {
            // Each volatile field is read once into a local, so the null check and the uuid
            // comparison see the same object even if run replaces it at the same time.
            CreatedPackageInfo localWindowsPackage = windowsPackage;
            CreatedPackageInfo localLinuxPackage = linuxPackage;

            String path = null;
            if (localWindowsPackage != null && localWindowsPackage.getUuid().equals(uuid)) {
                path = localWindowsPackage.path;
            } else if (localLinuxPackage != null && localLinuxPackage.getUuid().equals(uuid)) {
                path = localLinuxPackage.path;
            }

            if (path == null) return null;

            File file = new File(path);
            return (file.exists() && file.canRead()) ? file : null;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }

    }

    /**
     * Lombok generates getters, setters that return this for chaining, equals, hashCode and
     * toString.
     */
    @Data
    @Accessors(chain = true)
    private static class CreatedPackageInfo {
        private String uuid;
        private String path;
    }
}
