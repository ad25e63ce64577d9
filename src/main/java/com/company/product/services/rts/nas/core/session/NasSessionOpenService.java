/*
 * Gives AbstractFlrSessionOpenService the one step specific to file share backups: creating the
 * plugin's NAS item recovery session from the restore request through repositoryService().
 */
package com.company.product.services.rts.nas.core.session;

import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.core.session.AbstractFlrSessionOpenService;
import com.company.product.services.plugin.core.PluginServiceException;

import org.springframework.stereotype.Service;

/**
 * Opens file share (NAS) item recovery sessions on the transporter of the backup's repository.
 */
@Service
public class NasSessionOpenService extends AbstractFlrSessionOpenService<NasSessionContext, NasFlrSession> {

    @Override
    protected NasFlrSession createPluginRepositoryServiceSession(CreateRestoreFromBackupSessionRequest request)
            throws GenericException, PluginServiceException {
        // No exception is caught here, so a GenericException or PluginServiceException from the
        // repository call goes to the caller unchanged.
        return repositoryService().createNasFlrSession(request);
    }
}
