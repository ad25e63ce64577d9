package com.company.product.services.util.expert.localization.facade;

import com.company.product.api.services.util.expert.localization.ExpertLocalizationManagement;
import com.company.product.api.services.util.expert.localization.ExpertLocalizationManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.util.expert.localization.core.operation.ExportLocalizationModuleOperation;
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
}
