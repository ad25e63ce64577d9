package com.company.product.services.transporter.core.integration;

import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the transporter integrations share: the resolver, the transporter log, and running an operation that makes
 * the transporter unavailable (upgrade, redeploy) while nothing else uses it or its repositories.
 */
public abstract class AbstractTransporterServiceIntegration implements TransporterServiceIntegration {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected BackupRepositoryService backupRepositoryService;

    /**
     * Locks the transporter and the repositories it serves exclusively, runs the closure and unlocks. Fails
     * without running it when any of them is in use.
     */
    protected void runRepoAwareOperation(TransporterHost th, LockingConstants.LOCK_REASON reason, ExecuteClosure closure) throws Exception {
        LockOwner owner = LockOwner.create(Lang.get("services.transporter.lock.upgrade"));
        List<LockRequest> requests = new ArrayList<>();
        requests.add(LockRequest.exclusive(th, owner, true, reason));
        for (BackupRepository repository : backupRepositoryService.getAssignedRepositories(th)) {
            requests.add(LockRequest.exclusive(repository, owner, true, reason));
        }
        LockContainer locks = lockService.lock(requests, null);
        try {
            if (!locks.areAllGranted()) {
                throw new TransporterServiceIntegrationException(Lang.get("services.transporter.locked", th.getName(),
                        String.valueOf(locks.getFirstBlockingLockInfo())));
            }
            closure.execute();
        } finally {
            lockService.unlock(locks);
        }
    }
}
