/*
 * Registers the localization-data storage folder when the bean starts and places a module's ZIP
 * backup file there, named from its identifier plus .zip. requireSingleFileName rejects a name
 * whose last path component differs from the whole, such as a/b.zip, so the file stays directly in
 * that folder.
 */
package com.company.product.services.util.expert.localization.core;

import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;

import jakarta.annotation.PostConstruct;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpertLocalizationHiveService {

    @Autowired
    private StorageFolderService storageFolderService;

    @PostConstruct
    private void init() throws StorageFolderServiceException {
        // The metadata service reads its files from this same folder name.
        storageFolderService.register("localization-data", false, false);
    }

    public File createLocalizationBundleBackupFile(String identifier) throws StorageFolderServiceException {
        File folder = storageFolderService.getFolder("localization-data");
        return new File(folder, requireSingleFileName(identifier + ".zip"));
    }

    private static String requireSingleFileName(String name) {
        if (!name.equals(new File(name).getName())) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return name;
    }
}
