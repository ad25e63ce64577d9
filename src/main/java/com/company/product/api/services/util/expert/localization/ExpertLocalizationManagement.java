package com.company.product.api.services.util.expert.localization;

import java.io.File;

/**
 * The console's custom translations: a localization module exported as a bundle, and the module files lost from
 * disk restored from their backups.
 */
public interface ExpertLocalizationManagement {

    /**
     * The module's bundle (its metadata and message files), as a download.
     */
    File exportLocalizationModule(String identifier) throws ExpertLocalizationManagementException;

    void restoreLocalizationFiles() throws ExpertLocalizationManagementException;
}
