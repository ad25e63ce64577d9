/*
 * For every localization module except the default one, finds localization files that no longer
 * exist on disk, logs a warning about them, and rewrites them from that module's backup zip, or
 * logs an error when no backup is found. run drives the pass: it gathers module identifiers from
 * the metadata service, asks the file service for each module's expected files, and passes the
 * missing paths and the backup to a walk over the zip entries. Any failure is wrapped in
 * ExpertLocalizationServiceException, which ends the whole pass.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationHiveService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RestoreLocalizationFilesFromBackupOperation extends AbstractLocalizationOperation {

    @Autowired
    private ExpertLocalizationHiveService expertLocalizationHiveService;

    @Autowired
    private ExpertLocalizationFileService expertLocalizationFileService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public void run() throws ExpertLocalizationServiceException {
        try {
            // get all modules except default
            List<String> candidates = getAllLocalizationModulesExceptDefault();

            // for each module, locate missing files on disk
            for (String identifier : candidates) {
                // A module whose files all exist yields an empty list and is skipped, so its
                // backup is never looked at.
                List<String> missingFiles = collectMissingFiles(identifier);

                if (missingFiles.isEmpty()) {
                    continue;
                }

                // The warning carries the module identifier and the missing absolute paths joined
                // into one string.
                alerter.l7warn("services.expert.localization.check.missing.files", new Object[]{identifier, StringUtils.join(missingFiles)});

                // restore missing files from backup
                File backup = expertLocalizationHiveService.createLocalizationBundleBackupFile(identifier);

                // The backup File returned by the hive service is not assumed to exist; without it
                // the missing files stay missing, and the loop goes on to the next module.
                if (!backup.exists()) {
                    alerter.l7error("services.expert.localization.check.missing.no.backup", new Object[]{identifier, backup.getAbsolutePath()});
                }
                else {
                    restoreMissingFiles(missingFiles, backup);
                }
            }
        }
        catch (Throwable t) {
            // Because Throwable is caught outside the loop, a failure on one module also stops
            // every module after it.
            throw new ExpertLocalizationServiceException(t);
        }
    }

    //--------------------------------------------------------------------------
    // Helper
    //--------------------------------------------------------------------------

    private List<String> getAllLocalizationModulesExceptDefault() throws StorageFolderServiceException, IOException {
        List<String> candidates = new ArrayList<String>();
        // Each module identifier is kept in the order the metadata service visits it, and the
        // default module is filtered out here.
        expertLocalizationMetadataService.iterateLocalizationModuleMetadata(null, (localizationModuleMetadata) -> {
            if (!ExpertLocalizationUtils.isDefaultModule(localizationModuleMetadata.getIdentifier())) {
                candidates.add(localizationModuleMetadata.getIdentifier());
            }
        });
        return candidates;
    }

    private List<String> collectMissingFiles(String identifier) throws StorageFolderServiceException, IOException {
        List<String> missingFiles = new ArrayList<String>();

        expertLocalizationFileService.iterateAllLocalizationFiles(identifier, (file) -> {
            // Only files whose exists() is false are kept, stored as absolute paths so that they
            // can later be compared with zip entries and opened for writing.
            if (!file.exists()) {
                missingFiles.add(file.getAbsolutePath());
            }
        });

        return missingFiles;
    }

    private void restoreMissingFiles(List<String> missingFiles, File backup) throws Exception {
        ZipUtils.processAllEntries(backup, (stream, entry) -> {

            // ignore meta data file inside export
            String name = FilenameUtils.getName(entry.getName());

            // The export's metadata file is matched by base name, ignoring case and its folder
            // inside the zip, and is never written back.
            if (name.equalsIgnoreCase(ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT)) {
                return;
            }

            // check if filename is in missing files
            for (String missingFilePath : missingFiles) {
                // Both the zip entry name and the absolute disk path are reduced by
                // findValidLocalPath before comparing, so an entry can match a missing file even
                // though the two strings differ; Objects.equals also tolerates null results.
                String entryPath = ExpertLocalizationFileService.findValidLocalPath(entry.getName());
                String missingPath = ExpertLocalizationFileService.findValidLocalPath(missingFilePath);

                if (Objects.equals(entryPath, missingPath)) {
                    // With no open options given, Files.newOutputStream creates the file or
                    // truncates an existing one, and throws IOException if the parent folder is
                    // absent.
                    try (OutputStream out = Files.newOutputStream(Paths.get(missingFilePath))) {
                        StreamUtils.copyStream(stream, out);
                    }
                }
            }
        });
    }
}
