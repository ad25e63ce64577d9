package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockContainer;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Closes file share (NAS) item recovery sessions: the plugin's session on the backup is closed and the locks the
 * session held (on the backup, its recovery point and transporters) are released.
 */
@Component
public class NasSessionCloseOperation extends AbstractSessionCloseOperation<NasSessionContext, NasFlrSession> {

    @Autowired
    private LockService lockService;

    @PostConstruct
    private void init() {
        setSessionCloseService(sessionContext -> {
            NasFlrSession session = sessionContext.getSession();
            try {
                if (session != null) {
                    session.close();
                }
            } finally {
                LockContainer locks = sessionContext.getLocks();
                if (locks != null) {
                    lockService.unlock(locks);
                    sessionContext.setLocks(null);
                }
            }
        });
    }
}
