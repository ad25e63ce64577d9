package com.company.product.api.services.util.maintenance;

import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.maintenance.core.model.ImportState;

import java.io.File;

/**
 * The console's system export and import: a configuration bundle made in the background and downloaded, and a
 * bundle uploaded and imported.
 */
public interface MaintenanceManagement {

    /**
     * Starts making the bundle, protected by the stored password when its id is given.
     */
    void createExportBundle(Long protectionPasswordId) throws MaintenanceManagementException;

    ExportState getExportState() throws MaintenanceManagementException;

    File downloadExportBundle() throws MaintenanceManagementException;

    /**
     * Takes the uploaded bundle for the import.
     */
    ImportState attachToImport(File file) throws MaintenanceManagementException;

    void startImport(boolean isMigration, boolean resetCustomState, Long protectionPasswordId) throws MaintenanceManagementException;

    ImportState getImportState() throws MaintenanceManagementException;

    /**
     * Erases the secrets of every stored credential; the credentials stay.
     */
    void forgetAllPasswords() throws MaintenanceManagementException;
}
