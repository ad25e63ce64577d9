package com.company.product.api.services.util.expert.localization;

import com.company.product.services.util.expert.localization.core.call.CreateLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesContentResponse;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesResponse;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationFileRequest;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.UpdateLocalizationLocalizationModuleRequest;

import java.io.File;

/**
 * The console's custom translations: a localization module created from the English files, changed, given translated
 * files, imported from and exported as a bundle, removed, and the module files lost from disk restored from their
 * backups.
 */
public interface ExpertLocalizationManagement {

    /**
     * The module's bundle (its metadata and message files), as a download.
     */
    File exportLocalizationModule(String identifier) throws ExpertLocalizationManagementException;

    void restoreLocalizationFiles() throws ExpertLocalizationManagementException;

    /**
     * Creates the module (a copy of the English files in its locale); answers its identifier.
     */
    String createLocalizationModule(CreateLocalizationModuleRequest request) throws ExpertLocalizationManagementException;

    /**
     * Changes the module's texts; a new locale renames its files.
     */
    void updateLocalizationModule(UpdateLocalizationLocalizationModuleRequest request) throws ExpertLocalizationManagementException;

    void deleteLocalizationModule(String identifier) throws ExpertLocalizationManagementException;

    /**
     * Merges the uploaded translated file into the module's file of that path.
     */
    void importLocalizationFile(String identifier, String path, ImportLocalizationFileRequest.MERGE_TYPE mergeType, File file)
            throws ExpertLocalizationManagementException;

    /**
     * Makes a module of the uploaded bundle; answers its identifier.
     */
    String importLocalizationModule(ImportLocalizationModuleRequest.IMPORT_MODE importMode, File file) throws ExpertLocalizationManagementException;

    GetLocalizationFilesResponse getLocalizationFiles(String identifier) throws ExpertLocalizationManagementException;

    GetLocalizationFilesContentResponse getLocalizationFileContent(String identifier, String path) throws ExpertLocalizationManagementException;
}
