package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockContainer;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Closes file-level item recovery sessions (virtual machines, instances, Microsoft 365): the plugin's session on the backup is closed and the locks the
 * session held (on the backup, its recovery point and transporters) are released.
 */
@Component
public class FlrSessionCloseOperation extends AbstractSessionCloseOperation<FlrSessionContext, FlrSession> {

    @Autowired
    private LockService lockService;

    @PostConstruct
    private void init() {
        setSessionCloseService(sessionContext -> {
            FlrSession session = sessionContext.getSession();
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
