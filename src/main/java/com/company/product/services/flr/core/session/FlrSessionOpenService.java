package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.plugin.core.PluginServiceException;

import org.springframework.stereotype.Service;

/**
 * Opens file-level item recovery sessions on backups (virtual machines, instances, Microsoft 365)
 * on the transporter of the backup's repository; for Microsoft 365 the transporter must support
 * SaaS repositories (the base service checks it).
 */
@Service
public class FlrSessionOpenService extends AbstractFlrSessionOpenService<FlrSessionContext, FlrSession> {

    @Override
    protected FlrSession createPluginRepositoryServiceSession(CreateRestoreFromBackupSessionRequest request)
            throws GenericException, PluginServiceException {
        return repositoryService().createFlrSession(request);
    }
}
