/*
 * Supplies the one step of session opening that is specific to file-level backups, the repository
 * service call that creates the file-level recovery session; the rest of the open flow comes from
 * the abstract base class.
 */
package com.company.product.services.rts.filelevel.core.session;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.core.session.AbstractFlrSessionOpenService;
import com.company.product.services.plugin.core.PluginServiceException;

import org.springframework.stereotype.Service;

/**
 * Opens file-level item recovery sessions (physical machines, file shares) on the transporter of
 * the backup's repository.
 */
@Service
public class FileLevelSessionOpenService extends AbstractFlrSessionOpenService<FileLevelSessionContext, FileLevelFlrSession> {

    /**
     * Overrides the base class hook; a GenericException or PluginServiceException from the
     * repository service reaches the caller unchanged.
     */
    @Override
    protected FileLevelFlrSession createPluginRepositoryServiceSession(CreateRestoreFromBackupSessionRequest request)
            throws GenericException, PluginServiceException {
        return repositoryService().createFileLevelFlrSession(request);
    }
}
