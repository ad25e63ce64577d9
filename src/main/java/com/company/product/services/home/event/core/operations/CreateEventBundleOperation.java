/*
 * Packages product events into a zip file in the event-data storage folder. run first builds the
 * metadata: a fresh bundle UUID, the installation UUID, local IPs, license details, the format
 * version, a localized description and the events. It then writes this as JSON into a single
 * metadata.txt entry, logs the file path, bundle UUID and event class names, and returns the file.
 * Failures in run and createMetadata surface as CallHomeEventServiceException.
 */
package com.company.product.services.home.event.core.operations;

import com.company.product.api.support.eventBundle.EventBundleMetadata;
import com.company.product.api.support.eventBundle.ProductEvent;
import com.company.product.services.home.event.core.CallHomeEventServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateEventBundleOperation {

    @Autowired private StorageFolderService storageFolderService;

    @Autowired private ConfigurationInfoService configurationInfoService;

    @Autowired private LicensingService licensingService;

    @Autowired @Qualifier("AlerterMain") private Alerter alerter;

    private static int BUNDLE_FORMAT_VERSION = 1;

    public File run(final List<? extends ProductEvent> events) throws CallHomeEventServiceException {
        try {
            EventBundleMetadata metadata = createMetadata(events);
            // If writeBundle fails it returns null, and file.getAbsolutePath() below then throws.
            // The catch turns that into CallHomeEventServiceException, so callers never get a null
            // file.
            File file = writeBundle(metadata);

            // Event class names are joined with commas, so events of classes A and B log as A,B.
            this.alerter.l7info("services.call.home.event.bundle.generated",
                    new Object[]{file.getAbsolutePath(),
                    metadata.getUuid(),
                    events.stream().map(it -> ((Object) it).getClass().getSimpleName()).collect(Collectors.joining(","))});

            return file;
        } catch (Throwable t) {
            // Because this catches Throwable, errors as well as exceptions reach the caller
            // wrapped.
            throw new CallHomeEventServiceException(t);
        }
    }

    private EventBundleMetadata createMetadata(final List<? extends ProductEvent> events) throws CallHomeEventServiceException {
        try {
            String deploymentUuid = this.configurationInfoService.getProductInstallationUuid();
            LicenseInfoResponse licenseInfoResponse = this.licensingService.getLicenseInfo();
            List<String> ipList = NetUtils.getCurrentEnvironmentNetworkIps(true, false, true);

            // Each bundle gets a random UUID, so identical event lists still yield distinct
            // bundles. IPs a and b are stored as a;b, and a null list as the empty string.
            EventBundleMetadata metadata = new EventBundleMetadata()
                    .setUuid(UUID.randomUUID().toString())
                    .setDeploymentUuid(deploymentUuid)
                    .setLocalIpList(ipList == null ? "" : String.join(";", ipList))
                    .setLicenseType(licenseInfoResponse.getType())
                    .setLicensePurpose(licenseInfoResponse.getPurpose())
                    .setLicenseVendor(licenseInfoResponse.getVendor())
                    .setVersion(BUNDLE_FORMAT_VERSION);

            ProductVersion productVersion = VersionService.getProductVersion();
            String description = Lang.get("services.call.home.event.bundle.description",
                    new Object[]{productVersion.getProductName(),
                    productVersion.getVersion()});
            metadata.setDescription(description);
            metadata.setEvents(events);

            return metadata;
        } catch (Throwable t) {
            throw new CallHomeEventServiceException(t);
        }
    }

    /**
     * Returns null instead of throwing when anything fails, after deleting any partial file.
     */
    private File writeBundle(final EventBundleMetadata metadata) throws IOException {
        File file = null;
        ZipOutputStream zos = null;

        try {
            file = createOutputFile();
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

            addMetadataToBundle(metadata, zos);

            // Ends the metadata.txt entry before finish writes the zip directory. close then also
            // closes the buffered and file streams beneath it.
            zos.closeEntry();
            zos.finish();
            zos.close();
        } catch (Throwable t) {
            if (zos != null) {
                try {
                    zos.finish();
                } catch (IOException e) {
                    // The partial file is deleted below, so only the close still matters.
                }
                // Releases the file handle before the partial file is deleted.
                IOUtils.closeQuietly(zos);
            }

            // file is still null if createOutputFile failed, and deleteQuietly accepts null.
            FileUtils.deleteQuietly(file);
            file = null;
        }

        return file;
    }

    private void addMetadataToBundle(final EventBundleMetadata metadata,
                                     final ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry("metadata.txt"));

        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        SerializationUtils.getSharedGsonInstance().toJson(metadata, EventBundleMetadata.class, writer);
        // Flushed but not closed, leaving zos open so writeBundle can end the entry and finish the
        // archive.
        writer.flush();
    }

    private File createOutputFile() throws StorageFolderServiceException {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // The name comes from a localized pattern that holds the current time. It then gets .zip
        // appended and passes through renderFilename with "-".
        String fileName = Lang.get("services.call.home.event.bundle.default.fname",
                new Object[]{RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat4())});
        String fullFileName = RenderingUtils.renderFilename(fileName + ".zip", "-");
        // A StorageFolderServiceException here reaches writeBundle's catch, which turns it into a
        // null result.
        return new File(this.storageFolderService.getFolder("event-data"), fullFileName);
    }
}
