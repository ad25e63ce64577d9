/*
 * Stores each localization module's metadata as a JSON file in the localization-data storage
 * folder, named from its identifier plus METADATA_FILE_EXTENSION, and reads and writes it with the
 * shared Gson instance in UTF-8. Lookups by identifier do not open one file by name; they scan and
 * parse every metadata file in the folder and hand the matches to a consumer. Saving writes to the
 * path that constructMetadataFile builds, and getLocalizationModuleMetadataFile builds that path
 * the same way. Two static factories describe the built-in module from constants, message texts
 * and the product version rather than from a stored file.
 */
package com.company.product.services.util.expert.localization.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpertLocalizationMetadataService {

    @Autowired
    private StorageFolderService storageFolderService;

    public File getLocalizationModuleMetadataFile(String identifier) throws StorageFolderServiceException {
        File folder = storageFolderService.getFolder("localization-data");
        return new File(folder, requireSingleFileName(identifier + ExpertLocalizationConstants.METADATA_FILE_EXTENSION));
    }

    public LocalizationModuleMetadata parseLocalizationModuleMetadataFile(File file) throws ExpertLocalizationServiceException {
        try {
            Gson gson = SerializationUtils.getSharedGsonInstance();
            try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), CommonConstants.UTF8_CHARSET)) {
                return gson.fromJson(reader, LocalizationModuleMetadata.class);
            }
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    public LocalizationModuleMetadata parseLocalizationModuleMetadataFile(InputStream inputStream) throws ExpertLocalizationServiceException {
        try {
            Gson gson = SerializationUtils.getSharedGsonInstance();
            // Unlike the File overload, this one does not close the reader or the caller's stream.
            return gson.fromJson(new InputStreamReader(inputStream, CommonConstants.UTF8_CHARSET), LocalizationModuleMetadata.class);
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    public LocalizationModuleMetadata loadLocalizationModuleMetadata(String identifier) throws StorageFolderServiceException, IOException {
        LocalizationModuleMetadata[] result = new LocalizationModuleMetadata[1];
        // Matching uses the stored identifier, not the file name; when several files match, each
        // overwrites result[0], so the last one listed is returned.
        iterateLocalizationModuleMetadata(
            localizationModuleMetadata -> localizationModuleMetadata.getIdentifier().equals(identifier),
            (localizationModuleMetadata) -> result[0] = localizationModuleMetadata
        );
        // No match is reported as IOException, which iterateAllLocalizationFiles passes on.
        if (result[0] == null) {
            throw new IOException(Lang.get("services.expert.localization.no.metadata", identifier));
        }
        return result[0];
    }

    public boolean exists(String identifier) throws StorageFolderServiceException, IOException {
        LocalizationModuleMetadata[] result = new LocalizationModuleMetadata[1];
        // This is the same full scan as loadLocalizationModuleMetadata, but absence is reported as
        // false; a malformed metadata file still throws.
        iterateLocalizationModuleMetadata(
            localizationModuleMetadata -> localizationModuleMetadata.getIdentifier().equals(identifier),
            (localizationModuleMetadata) -> result[0] = localizationModuleMetadata
        );
        return result[0] != null;
    }

    public File saveLocalizationModuleMetadata(LocalizationModuleMetadata metadata) throws StorageFolderServiceException, IOException {
        File file = constructMetadataFile(metadata.getIdentifier());
        Gson gson = SerializationUtils.getSharedGsonInstance();
        // Files.newOutputStream creates the file or truncates an existing one, so saving replaces
        // the previous metadata for that identifier.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(file.toPath()), CommonConstants.UTF8_CHARSET)) {
            gson.toJson(metadata, writer);
        }
        return file;
    }

    public void iterateLocalizationModuleMetadata(Predicate<LocalizationModuleMetadata> filter, Consumer<LocalizationModuleMetadata> metadataConsumer)
        throws StorageFolderServiceException, IOException {
        File folder = storageFolderService.getFolder("localization-data");
        // listFiles returns null when the folder is missing or cannot be read; then nothing
        // reaches the consumer and no error is raised.
        File[] files = folder.listFiles();
        Gson gson = SerializationUtils.getSharedGsonInstance();
        if (files != null) {
            for (File file : files) {
                // Only names ending in the metadata extension are parsed; other files in the
                // shared folder are skipped.
                if (file.getName().endsWith(ExpertLocalizationConstants.METADATA_FILE_EXTENSION)) {
                    try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), CommonConstants.UTF8_CHARSET)) {
                        LocalizationModuleMetadata metadata = gson.fromJson(reader, LocalizationModuleMetadata.class);
                        // A null filter accepts every parsed file, and a parse error stops the
                        // scan and propagates.
                        if (filter == null || filter.test(metadata)) {
                            metadataConsumer.accept(metadata);
                        }
                    }
                }
            }
        }
    }

    public static LocalizationModule createDefaultLocalizationModule(String defaultLocalizationModuleIdentifier) {
        ProductVersion productVersion = VersionService.getProductVersion();
        // The built-in module counts as the default when no default identifier is given or when
        // the given one is the built-in identifier; any other value marks it as not default.
        boolean defaultModule = defaultLocalizationModuleIdentifier == null ||
            ExpertLocalizationUtils.isDefaultModule(defaultLocalizationModuleIdentifier);
        return new LocalizationModule()
            .setIdentifier(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER)
            .setLocale(ExpertLocalizationConstants.DEFAULT_LOCALE)
            .setDisplayName(ExpertLocalizationConstants.DEFAULT_DISPLAY_NAME)
            .setName(Lang.get("services.expert.localization.default.name"))
            .setDescription(Lang.get("services.expert.localization.default.description"))
            .setCopyright(productVersion.getCopyright())
            .setVersion(productVersion.getVersion())
            .setCanDelete(false)
            .setCanEdit(false)
            .setBuiltin(true)
            .setDefaultModule(defaultModule)
            .setOrder(0)
            .setAdded(new DateTime(productVersion.getReleaseDate(), DateTimeZone.UTC))
            .setUpdated(new DateTime(productVersion.getReleaseDate(), DateTimeZone.UTC));
    }

    /**
     * This is the metadata counterpart of createDefaultLocalizationModule, with the same identity,
     * texts and release dates in UTC, plus the product version string, but without the default and
     * delete flags.
     */
    public static LocalizationModuleMetadata createDefaultLocalizationModuleMetadata() {
        ProductVersion productVersion = VersionService.getProductVersion();
        return new LocalizationModuleMetadata()
            .setIdentifier(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER)
            .setLocale(ExpertLocalizationConstants.DEFAULT_LOCALE)
            .setDisplayName(ExpertLocalizationConstants.DEFAULT_DISPLAY_NAME)
            .setName(Lang.get("services.expert.localization.default.name"))
            .setDescription(Lang.get("services.expert.localization.default.description"))
            .setCopyright(productVersion.getCopyright())
            .setAdded(new DateTime(productVersion.getReleaseDate(), DateTimeZone.UTC))
            .setUpdated(new DateTime(productVersion.getReleaseDate(), DateTimeZone.UTC))
            .setProductVersion(VersionService.getProductVersion().getVersion())
            .setCanEdit(false)
            .setBuiltin(true)
            .setOrder(0);
    }

    /**
     * Builds the same path as getLocalizationModuleMetadataFile; the identifier plus extension
     * must be a single file name, or IllegalArgumentException is thrown.
     */
    public File constructMetadataFile(String identifier)  throws StorageFolderServiceException {
        File folder = storageFolderService.getFolder("localization-data");
        return new File(folder, requireSingleFileName(identifier + ExpertLocalizationConstants.METADATA_FILE_EXTENSION));
    }

    private static String requireSingleFileName(String name) {
        if (!name.equals(new File(name).getName())) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return name;
    }

}
