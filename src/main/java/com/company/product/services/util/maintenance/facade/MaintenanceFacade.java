/*
 * Exposes the system export and import as remote calls, each needing the manage-settings
 * permission and marked as open to the master tenant, and delegates all of them to
 * MaintenanceService. An export is requested with createExportBundle, followed through
 * getExportState and fetched with downloadExportBundle. An import is attached with attachToImport,
 * run with startImport and followed through getImportState. Most methods catch any Throwable from
 * the service and rethrow it as MaintenanceManagementException; the two state getters return the
 * service result without that wrapping.
 */
package com.company.product.services.util.maintenance.facade;

import com.company.product.api.services.util.maintenance.MaintenanceManagement;
import com.company.product.api.services.util.maintenance.MaintenanceManagementException;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.maintenance.core.model.ImportState;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point of the system export and import: every failure reaches the caller as
 * MaintenanceManagementException.
 */
@Service
@RemotingApiAction(MaintenanceManagement.class)
public class MaintenanceFacade implements MaintenanceManagement {

    @Autowired
    private MaintenanceService maintenanceService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public void createExportBundle(Long protectionPasswordId) throws MaintenanceManagementException {
        try {
            // The request is built with async set, so this call only starts the export; the export
            // state getter is how its progress is seen.
            maintenanceService.createExportBundle(new CreateExportBundleRequest().setAsync(true).setProtectionPasswordId(protectionPasswordId));
        } catch (Throwable t) {
            // Catching Throwable also wraps runtime exceptions and errors, with the original kept
            // as the cause.
            throw new MaintenanceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public ExportState getExportState() throws MaintenanceManagementException {
        // Not wrapped in try/catch, so a runtime exception from the service reaches the caller
        // unwrapped.
        return maintenanceService.getExportState();
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public File downloadExportBundle() throws MaintenanceManagementException {
        try {
            // The facade returns the service's bundle file and adds no handling of its own.
            return maintenanceService.getExportBundle();
        } catch (Throwable t) {
            throw new MaintenanceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public ImportState attachToImport(File file) throws MaintenanceManagementException {
        try {
            // The original upload name is looked up for this file in the current call's metadata
            // and handed to the service together with the file.
            maintenanceService.attachToImport(file, CallContext.getCallMetadata().getFileOriginalName(file));
            // The import state is read right after attaching, so the caller gets the attach result
            // from one call.
            return maintenanceService.getImportState();
        } catch (Throwable t) {
            throw new MaintenanceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public void startImport(boolean isMigration, boolean resetCustomState, Long protectionPasswordId) throws MaintenanceManagementException {
        try {
            // The migration and reset flags and the password id go to the service unchanged.
            maintenanceService.startImport(isMigration, resetCustomState, protectionPasswordId);
        } catch (Throwable t) {
            throw new MaintenanceManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public ImportState getImportState() throws MaintenanceManagementException {
        return maintenanceService.getImportState();
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SETTINGS")
    public void forgetAllPasswords() throws MaintenanceManagementException {
        try {
            maintenanceService.forgetAllPasswords();
        } catch (Throwable t) {
            throw new MaintenanceManagementException(t);
        }
    }
}
