/*
 * Backs the console's management of custom localization modules. The file service handles each
 * module's files and the metadata service its JSON record. After a change that leaves the module
 * in place, the module is exported into the backup file the hive service provides.
 * editableMetadata gates each change to an existing module, and any failure, runtime errors
 * included, leaves a public method as ExpertLocalizationServiceException. The inherited content
 * helpers read, merge and write the JavaScript message files.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationHiveService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;
import com.company.product.services.util.expert.localization.core.call.CreateLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesContentResponse;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesResponse;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationFileRequest;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.UpdateLocalizationLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A custom localization module made, changed and removed from the console: created as a copy of the English files,
 * a translated file imported and merged, its locale renamed, a module bundle imported. Each change leaves the
 * module's backup archive (the bundle the files missing at start are restored from).
 */
@Component
public class ManageLocalizationModuleOperation extends AbstractLocalizationFileContentOperation {

    @Autowired
    private ExpertLocalizationFileService expertLocalizationFileService;
    @Autowired
    private ExpertLocalizationHiveService expertLocalizationHiveService;
    /**
     * Used only by backup, to write the module bundle into its backup file.
     */
    @Autowired
    private ExportLocalizationModuleOperation exportLocalizationModuleOperation;

    /**
     * The files are made first, then the metadata with added and updated set to now and the
     * running product version, then the backup. A failure at any step is wrapped, and nothing done
     * before the failing step is undone here.
     */
    public String create(CreateLocalizationModuleRequest request) throws ExpertLocalizationServiceException {
        try {
            // A random UUID without its dashes: 123e4567-e89b-12d3-a456-426614174000 becomes
            // 123e4567e89b12d3a456426614174000, 32 hex characters.
            String identifier = UUID.randomUUID().toString().replace("-", "");
            expertLocalizationFileService.createLocalizationModuleFiles(identifier, request.getLocale());
            expertLocalizationMetadataService.saveLocalizationModuleMetadata(new LocalizationModuleMetadata()
                    .setIdentifier(identifier)
                    .setLocale(request.getLocale())
                    .setDisplayName(request.getDisplayName())
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setCopyright(request.getCopyright())
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setProductVersion(VersionService.getProductVersion().getVersion()));
            backup(identifier);
            return identifier;
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * Saves the module's texts; a new locale renames its files.
     */
    public void update(UpdateLocalizationLocalizationModuleRequest request) throws ExpertLocalizationServiceException {
        try {
            // Throws for the default module or a read-only one before any file or record is
            // touched.
            LocalizationModuleMetadata metadata = editableMetadata(request.getIdentifier());
            // Files are renamed only when the locale really changes, and before the new locale is
            // saved, so later lookups that build paths from the stored locale find them. For
            // example, going from "de" to "fr" renames the de files to their fr names, then saves
            // "fr".
            if (!metadata.getLocale().equals(request.getLocale())) {
                expertLocalizationFileService.renameLocalizationFiles(request.getIdentifier(), metadata.getLocale(), request.getLocale());
            }
            // The loaded record is changed and saved, so identifier, added, productVersion,
            // canEdit, builtin and order keep their stored values.
            expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata
                    .setLocale(request.getLocale())
                    .setDisplayName(request.getDisplayName())
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setCopyright(request.getCopyright())
                    .setUpdated(DatetimeUtils.getCurrentDatetime()));
            backup(request.getIdentifier());
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * The editable check runs before deletion, so the files of the default or a read-only module
     * stay. The stored locale selects which files go, and no backup is written.
     */
    public void delete(String identifier) throws ExpertLocalizationServiceException {
        try {
            expertLocalizationFileService.deleteLocalizationFiles(identifier, editableMetadata(identifier).getLocale());
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * The translations of the imported file merged into the English texts or the module's current ones (keys the
     * source lacks are left out) become the module's file of that path.
     */
    public void importFile(ImportLocalizationFileRequest request) throws ExpertLocalizationServiceException {
        try {
            // The stored locale, not one from the request, names the target file.
            String locale = editableMetadata(request.getIdentifier()).getLocale();
            String localPath = ExpertLocalizationFileService.findValidLocalPath(request.getPath());
            File target = ExpertLocalizationFileService.constructLocalizationFile(request.getIdentifier(), locale, localPath);
            // With WITH_ENGLISH_LOCALIZATION the module's file is first overwritten by a copy of
            // the English one, so the merge starts from English; otherwise it starts from the
            // module's current file.
            if (request.getMergeType() == ImportLocalizationFileRequest.MERGE_TYPE.WITH_ENGLISH_LOCALIZATION) {
                expertLocalizationFileService.cloneLocalizationFileFromDefault(request.getIdentifier(), locale, localPath);
            }
            JavascriptFileContent content = getJavascriptLocalizationFileContent(target);
            mergeJavascriptLocalizationFileContent(content, getJavascriptLocalizationFileContent(request.getFile()));
            // The result is written from the merged base content, replacing the module's file for
            // that folder.
            setJavascriptLocalizationFileContent(target, content.getKeys(), content.getValues());
            backup(request.getIdentifier());
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * A module bundle (as exported) made a module; one of the same identifier is replaced only on FORCE_UPGRADE.
     */
    public String importModule(ImportLocalizationModuleRequest request) throws ExpertLocalizationServiceException {
        try {
            // A one-element array lets the callback hand the parsed metadata out, since the lambda
            // can only capture effectively final locals. If several entries match, the last one
            // read wins.
            LocalizationModuleMetadata[] metadata = new LocalizationModuleMetadata[1];
            // The archive is read twice: the identifier and locale that name every file come from
            // the metadata entry, which may appear anywhere in the entry order.
            ZipUtils.processAllEntries(request.getFile(), (stream, entry) -> {
                // Matched by file name only, ignoring case and folder, so "bundle/METADATA.json"
                // counts too.
                if (FilenameUtils.getName(entry.getName()).equalsIgnoreCase(ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT)) {
                    metadata[0] = expertLocalizationMetadataService.parseLocalizationModuleMetadataFile(stream);
                }
            });
            if (metadata[0] == null) {
                throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.import.no.module",
                        ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT));
            }
            String identifier = metadata[0].getIdentifier();
            // The default identifier is always refused. An existing identifier is refused unless
            // the mode is FORCE_UPGRADE, while a new identifier is imported under any mode.
            if (ExpertLocalizationUtils.isDefaultModule(identifier) || (expertLocalizationMetadataService.exists(identifier)
                    && request.getImportMode() != ImportLocalizationModuleRequest.IMPORT_MODE.FORCE_UPGRADE)) {
                throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.import.exists", identifier));
            }
            // Every non-directory entry except the metadata file is written under its archive
            // entry name, into the bundle's identifier and locale.
            ZipUtils.processAllEntries(request.getFile(), (stream, entry) -> {
                if (!entry.isDirectory() && !FilenameUtils.getName(entry.getName())
                        .equalsIgnoreCase(ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT)) {
                    expertLocalizationFileService.createLocalizationModuleFile(identifier, metadata[0].getLocale(), entry.getName(), stream);
                }
            });
            // The bundle's metadata is saved as it came, including added and productVersion, with
            // only updated set to now.
            expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata[0].setUpdated(DatetimeUtils.getCurrentDatetime()));
            backup(identifier);
            return identifier;
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        } finally {
            // Runs on success and on failure alike, so with ALWAYS_DELETE the uploaded archive is
            // removed either way.
            if (request.getSourceFileDeleteMode() == ImportLocalizationModuleRequest.DELETE_MODE.ALWAYS_DELETE) {
                request.getFile().delete();
            }
        }
    }

    /**
     * The module's files on disk (the English ones for the default module), each by its folder and name.
     */
    public GetLocalizationFilesResponse getFiles(String identifier) throws ExpertLocalizationServiceException {
        // For the default module the English files are listed. Each entry is the folder's local
        // path, "/" and the file name, typed JAVASCRIPT, with its length in bytes.
        try {
            List<GetLocalizationFilesResponse.FileInfo> files = new ArrayList<>();
            for (File file : ExpertLocalizationUtils.isDefaultModule(identifier)
                    ? expertLocalizationFileService.listDefaultLocalizationFiles() : expertLocalizationFileService.listLocalizationFiles(identifier)) {
                files.add(new GetLocalizationFilesResponse.FileInfo(ExpertLocalizationFileService.findValidLocalPath(file.getParent())
                        + "/" + file.getName(), ExpertLocalizationConstants.FILE_TYPE.JAVASCRIPT, file.length()));
            }
            return new GetLocalizationFilesResponse().setFiles(files);
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * The texts (dotted keys and values) of the module's file of that folder.
     */
    public GetLocalizationFilesContentResponse getFileContent(String identifier, String path) throws ExpertLocalizationServiceException {
        try {
            String localPath = ExpertLocalizationFileService.findValidLocalPath(path);
            // The default module reads the English file of that folder; any other module reads the
            // file its stored locale names. No editable check is made, so read-only modules can
            // still be read.
            File file = ExpertLocalizationUtils.isDefaultModule(identifier) ? ExpertLocalizationFileService.constructDefaultLocalizationFile(localPath)
                    : ExpertLocalizationFileService.constructLocalizationFile(identifier,
                            expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier).getLocale(), localPath);
            JavascriptFileContent content = getJavascriptLocalizationFileContent(file);
            return new GetLocalizationFilesContentResponse(content.getKeys(), content.getValues());
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * The default identifier is refused before any metadata lookup; then the stored canEdit flag
     * decides.
     */
    private LocalizationModuleMetadata editableMetadata(String identifier) throws Exception {
        if (ExpertLocalizationUtils.isDefaultModule(identifier)) {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.default.readonly"));
        }
        LocalizationModuleMetadata metadata = expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier);
        if (!metadata.isCanEdit()) {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.readonly", identifier));
        }
        return metadata;
    }

    /**
     * The whole module as it now stands is exported into its backup file, so the backup follows
     * each change that calls this.
     */
    private void backup(String identifier) throws Exception {
        exportLocalizationModuleOperation.run(identifier, expertLocalizationHiveService.createLocalizationBundleBackupFile(identifier));
    }
}
