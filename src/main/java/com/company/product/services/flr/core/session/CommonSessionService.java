package com.company.product.services.flr.core.session;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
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
 * What the services opening item recovery sessions share: the backup services, and holding (shared)
 * locks on what an open session reads from — the transporter of the repository, the proxy transporter,
 * the backup and the recovery point — so that none of them is removed or changed while it is open.
 * The locks are kept in the session context and released when the session closes or fails to open.
 */
public abstract class CommonSessionService {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    @Autowired
    protected BackupService backupService;

    @Autowired
    protected BackupRepositoryService backupRepositoryService;

    @Autowired
    protected LockService lockService;

    /**
     * Takes the session's locks; fails (holding none) when one of them is held exclusively by
     * another operation.
     */
    protected void lockResources(AbstractSessionContext<?, ?> sessionContext, Long transporterId, TransporterHost proxyTransporter,
            BackupObject backupObject, Savepoint savepoint, LockOwner owner) throws ItemRecoveryServiceException {
        LockingConstants.LOCK_REASON reason = LockingConstants.LOCK_REASON.GRANULAR_RECOVERY;
        List<LockRequest> requests = new ArrayList<>();
        if (transporterId != null) {
            requests.add(LockRequest.shared(ResourceConstants.TYPE.TRANSPORTER, transporterId, owner, false, reason));
        }
        if (proxyTransporter != null) {
            requests.add(LockRequest.shared(proxyTransporter, owner, false, reason));
        }
        if (backupObject != null) {
            requests.add(LockRequest.shared(backupObject, owner, false, reason));
        }
        if (savepoint != null) {
            requests.add(LockRequest.shared(savepoint, owner, false, reason));
        }
        LockContainer locks = lockService.lock(requests, null);
        if (!locks.areAllGranted()) {
            lockService.unlock(locks);
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.resources.locked",
                    backupObject == null ? "" : backupObject.getName()));
        }
        sessionContext.setLocks(locks);
    }

    /**
     * Releases the session's locks (if it holds any).
     */
    protected void unlockResources(AbstractSessionContext<?, ?> sessionContext) {
        LockContainer locks = sessionContext.getLocks();
        if (locks != null) {
            try {
                lockService.unlock(locks);
            } catch (Throwable t) {
                alerter.error(t);
            }
            sessionContext.setLocks(null);
        }
    }
}
