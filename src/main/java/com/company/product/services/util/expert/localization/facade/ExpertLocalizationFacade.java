/*
 * Exposes the localization operations through the remoting API. Each method is allowed for the
 * master tenant and needs PERMISSION_MANAGE_EXPERT_SETTINGS. Each one delegates to a single
 * operation bean and wraps whatever it throws, Throwable included. Export and restore go to their
 * own operations; creation, changes, imports and reads go to ManageLocalizationModuleOperation,
 * which also refreshes the module's backup bundle after each change it keeps.
 */
package com.company.product.services.util.expert.localization.facade;

import com.company.product.api.services.util.expert.localization.ExpertLocalizationManagement;
import com.company.product.api.services.util.expert.localization.ExpertLocalizationManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.util.expert.localization.core.call.CreateLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesContentResponse;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesResponse;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationFileRequest;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.UpdateLocalizationLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.operation.ExportLocalizationModuleOperation;
import com.company.product.services.util.expert.localization.core.operation.ManageLocalizationModuleOperation;
import com.company.product.services.util.expert.localization.core.operation.RestoreLocalizationFilesFromBackupOperation;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point of the expert localization: every failure reaches the caller as
 * ExpertLocalizationManagementException.
 */
@Service
@RemotingApiAction(ExpertLocalizationManagement.class)
public class ExpertLocalizationFacade implements ExpertLocalizationManagement {

    @Autowired
    private ExportLocalizationModuleOperation exportLocalizationModuleOperation;

    @Autowired
    private RestoreLocalizationFilesFromBackupOperation restoreLocalizationFilesFromBackupOperation;

    @Autowired
    private ManageLocalizationModuleOperation manageLocalizationModuleOperation;

    /**
     * The target argument is null here, whereas the backup path in
     * ManageLocalizationModuleOperation passes the module's backup file as the target.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, killFile = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public File exportLocalizationModule(String identifier) throws ExpertLocalizationManagementException {
        try {
            // Written to the temp folder and deleted once sent.
            return exportLocalizationModuleOperation.run(identifier, null);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Runs the same restore that the event handling service runs when the master tenant starts.
     * There a failure is only reported; here it reaches the caller.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void restoreLocalizationFiles() throws ExpertLocalizationManagementException {
        try {
            restoreLocalizationFilesFromBackupOperation.run();
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Returns the identifier generated by the operation, a dashless random UUID, which the other
     * calls then take.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public String createLocalizationModule(CreateLocalizationModuleRequest request) throws ExpertLocalizationManagementException {
        try {
            return manageLocalizationModuleOperation.create(request);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * A changed locale renames the module's files before the record is saved; the default and
     * read-only modules are refused.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void updateLocalizationModule(UpdateLocalizationLocalizationModuleRequest request) throws ExpertLocalizationManagementException {
        try {
            manageLocalizationModuleOperation.update(request);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Only the module's files are removed, for its stored locale; the default and read-only
     * modules are refused.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void deleteLocalizationModule(String identifier) throws ExpertLocalizationManagementException {
        try {
            manageLocalizationModuleOperation.delete(identifier);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * The four arguments are packed into one request. The merge type decides whether the merge
     * starts from the English file or from the module's current one.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void importLocalizationFile(String identifier, String path, ImportLocalizationFileRequest.MERGE_TYPE mergeType, File file)
            throws ExpertLocalizationManagementException {
        try {
            manageLocalizationModuleOperation.importFile(new ImportLocalizationFileRequest(identifier, path, mergeType, file));
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Built with ALWAYS_KEEP, so the import never deletes the uploaded file, whether it succeeds
     * or fails.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public String importLocalizationModule(ImportLocalizationModuleRequest.IMPORT_MODE importMode, File file)
            throws ExpertLocalizationManagementException {
        try {
            return manageLocalizationModuleOperation.importModule(new ImportLocalizationModuleRequest().setImportMode(importMode)
                    .setSourceFileDeleteMode(ImportLocalizationModuleRequest.DELETE_MODE.ALWAYS_KEEP).setFile(file));
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * For the "default" identifier the English files are listed instead of a module's.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public GetLocalizationFilesResponse getLocalizationFiles(String identifier) throws ExpertLocalizationManagementException {
        try {
            return manageLocalizationModuleOperation.getFiles(identifier);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * The path is reduced to a local folder path by the operation; reads make no editable check.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public GetLocalizationFilesContentResponse getLocalizationFileContent(String identifier, String path)
            throws ExpertLocalizationManagementException {
        try {
            return manageLocalizationModuleOperation.getFileContent(identifier, path);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }
}
