/*
 * Packs one localization module into a zip file and returns it. run checks usable space in the
 * "temp" storage folder, uses the given target file or generates a dated name there, writes a
 * metadata entry followed by each localization file the file service iterates, and logs the
 * elapsed time. Metadata for the default module is built in memory and serialized with Gson; other
 * modules copy their stored metadata file. Failures reach the caller wrapped in
 * ExpertLocalizationServiceException, while an IOException on a single localization file is only
 * logged.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationMetadataService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ConversionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.zip.ZipUtils;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/***
 * Operation to export an existing localization of the expert.
 *
 */
@Component
public class ExportLocalizationModuleOperation {

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private ExpertLocalizationMetadataService expertLocalizationMetadataService;

    @Autowired
    private ExpertLocalizationFileService expertLocalizationFileService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * targetFile may be null, in which case a name is generated in the temp folder; the space
     * check runs on the temp folder either way. The Throwable catch wraps runtime errors and the
     * service's own exceptions alike, so callers see one exception type.
     */
    public File run(String identifier, File targetFile) throws ExpertLocalizationServiceException {
        try {
            DateTime startDate = DateTime.now();

            File targetDir = storageFolderService.getFolder("temp");
            assertHasEnoughFreeSpace(targetDir);

            File file = targetFile == null ? createOutputFile(targetDir, identifier) : targetFile;
            addLocalizationModule(identifier, file);

            alerter.l7info("services.expert.localization.bundle.created",
                identifier,
                file.getAbsolutePath(),
                DatetimeUtils.getDateDifferenceMs(startDate, DateTime.now()));

            return file;
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    private void assertHasEnoughFreeSpace(File targetDir) throws ExpertLocalizationServiceException {
        // The same 10 is passed to the message, so change both together.
        if (targetDir.getUsableSpace() < ConversionUtils.toBytes(10L)) {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.bundle.free.space",
                10L));
        }
    }

    private void addLocalizationModule(String identifier, File file) throws IOException, StorageFolderServiceException {
        // CREATE with TRUNCATE_EXISTING overwrites an existing target instead of appending to it.
        // The inner try closes the zip stream, which finishes the archive, before the outer try
        // releases the channel.
        try (FileChannel fileChannel = FileChannel.open(file.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE)) {

            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Channels.newOutputStream
                (fileChannel)))) {
                zos.setComment(Lang.get("services.expert.localization.bundle.zip.description",
                    VersionService.getProductVersion().getProductName()));

                addLocalizationModuleFiles(identifier, zos);
            }
        }
    }

    private void addLocalizationModuleFiles(String identifier, ZipOutputStream zos)
            throws StorageFolderServiceException, IOException {

        // For the default module the metadata entry is built in memory; other modules copy their
        // stored metadata file into the identifier folder under the export file name.
        if (ExpertLocalizationUtils.isDefaultModule(identifier)) {
            addDefaultModuleMetadata(zos);
        } else {
            File metadataFile = expertLocalizationMetadataService
                .getLocalizationModuleMetadataFile(identifier);
            ZipUtils.addFileToZip(zos, metadataFile, identifier, ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT, null,
                true);
        }

        // Each file goes under identifier/ plus its own folder path, renamed to its base name with
        // .txt: a file whose path is ext/lang/fr.js is passed as folder identifier/ext/lang/ with
        // name fr.txt. An IOException on one file is only logged, so the archive is still finished
        // without it.
        expertLocalizationFileService.iterateExistingLocalizationFiles(identifier, file -> {
            try {
                String path = file.getPath();
                path = path.replace(file.getName(), "");

                String easyToEditFileName = FilenameUtils.getBaseName(file.getName()) + ".txt";

                ZipUtils.addFileToZip(zos, file, identifier + "/" + path, easyToEditFileName, null, true);
            } catch (IOException e) {
                this.alerter.error(e);
            }
        });
    }

    private void addDefaultModuleMetadata(ZipOutputStream zos) throws IOException {
        LocalizationModuleMetadata metadata = ExpertLocalizationMetadataService
            .createDefaultLocalizationModuleMetadata();
        String identifier = metadata.getIdentifier();

        // Writes the metadata JSON straight into the zip entry; the writer is flushed so its
        // buffered output lands in this entry before closeEntry.
        zos.putNextEntry(new ZipEntry(identifier + "/" + ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT));
        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        SerializationUtils.getSharedGsonInstance().toJson(metadata, LocalizationModuleMetadata.class, writer);
        writer.flush();
        zos.closeEntry();
    }

    /**
     * Uses the default locale constant for the default module and the stored metadata locale
     * otherwise, building a name of the form localization bundle {locale} for {short version}
     * ({timestamp}), which is then rendered with .zip and "-" into the final file name.
     */
    private File createOutputFile(File targetDir, String identifier)
            throws StorageFolderServiceException, IOException {

        boolean defaultModule = ExpertLocalizationUtils.isDefaultModule(identifier);
        String locale;
        if (defaultModule) {
            locale = ExpertLocalizationConstants.DEFAULT_LOCALE;
        } else {
            LocalizationModuleMetadata metadata = expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier);
            locale = metadata.getLocale();
        }

        DateTime now = DatetimeUtils.getCurrentDatetime();
        String fileName = MessageFormat.format("localization bundle {0} for {1} ({2})",
            RenderingUtils.renderFilename(locale, "_"),
            VersionService.getProductVersion().getShortVersion(),
            RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat4()));

        String fullFileName = RenderingUtils.renderFilename(fileName + ".zip",
            "-");

        return new File(targetDir, fullFileName);
    }

}
