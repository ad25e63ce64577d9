/*
 * run collects the registration record into an ordered map, writes it as UTF-8 JSON into the
 * single zip entry metadata.txt, and returns the file. Nothing here deletes the file after a
 * success, so the caller is left with it. Any failure deletes a half-written zip and is rethrown
 * as RegistrationServiceException. The zip layout matches the one ProductUsageService writes, with
 * its own format version.
 */
package com.company.product.services.registration.core.operations;

import com.company.product.api.support.crmBundle.CrmBundleConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.registration.core.RegistrationServiceException;
import com.company.product.services.registration.core.call.CreateCrmBundleRequest;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes a CRM (registration) bundle: a zip in the crm-data storage folder holding metadata.txt,
 * a JSON record of the registered user, the installation, the product version and the licence.
 */
@Component
public class CreateCrmBundleOperation {

    /**
     * Written as the "version" field, the first entry of metadata.txt.
     */
    static final int BUNDLE_FORMAT_VERSION = 1;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private StorageFolderService storageFolderService;

    public File run(CreateCrmBundleRequest request) throws RegistrationServiceException {
        // Declared outside the try so the catch block can remove a partial zip. It is still null
        // when building the map fails.
        File file = null;
        try {
            // A null user is allowed; the three user fields are then written as null.
            User user = request.getUser();
            LicenseInfoResponse license = licensingService.getLicenseInfo();
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("version", BUNDLE_FORMAT_VERSION);
            metadata.put("uuid", UUID.randomUUID().toString());
            metadata.put("created", DatetimeUtils.getCurrentDatetime().getMillis());
            // String.valueOf writes "null" for an unset transfer or order type instead of failing.
            metadata.put("transferType", String.valueOf(request.getTransferType()));
            metadata.put("orderType", String.valueOf(request.getOrderType()));
            metadata.put("deploymentUuid", configurationInfoService.getProductInstallationUuid());
            metadata.put("installationDate", String.valueOf(configurationInfoService.getInstallationDate()));
            metadata.put("productVersion", VersionService.getProductVersion().getShortVersion());
            metadata.put("userLogin", user == null ? null : user.getLogin());
            metadata.put("userFullName", user == null ? null : user.getFullName());
            metadata.put("userEmail", user == null ? null : user.getEmail());
            metadata.put("licenseInstalled", license.isInstalled());
            metadata.put("licenseType", String.valueOf(license.getType()));
            metadata.put("licenseSerial", license.getSerial());
            // Only a bundle of order type LAST records whether the product is fully configured.
            // Other order types leave the field out.
            if (request.getOrderType() == CrmBundleConstants.ORDER_TYPE.LAST) {
                metadata.put("productConfigured", configurationInfoService.getProductConfiguration().areAllConfigured());
            }
            // The random UUID keeps bundles written at the same time in the crm-data folder from
            // overwriting one another.
            file = new File(storageFolderService.getFolder("crm-data"), "crm-bundle-" + UUID.randomUUID() + ".zip");
            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
                zos.putNextEntry(new ZipEntry("metadata.txt"));
                // The writer is only flushed, never closed, because closing it would close the zip
                // stream before closeEntry.
                Writer writer = new OutputStreamWriter(zos, StandardCharsets.UTF_8);
                SerializationUtils.getSharedGsonInstance().toJson(metadata, writer);
                writer.flush();
                zos.closeEntry();
            }
            return file;
        } catch (Throwable t) {
            // deleteQuietly ignores a null file and any deletion failure, so the original cause is
            // what gets rethrown.
            FileUtils.deleteQuietly(file);
            throw new RegistrationServiceException(t);
        }
    }
}
