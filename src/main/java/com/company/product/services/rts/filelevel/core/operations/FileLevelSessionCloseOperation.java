package com.company.product.services.rts.filelevel.core.operations;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockContainer;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Closes file-level item recovery sessions: the plugin's session on the backup is closed and the locks the
 * session held (on the backup, its recovery point and transporters) are released.
 */
@Component
public class FileLevelSessionCloseOperation extends AbstractSessionCloseOperation<FileLevelSessionContext, FileLevelFlrSession> {

    @Autowired
    private LockService lockService;

    @PostConstruct
    private void init() {
        setSessionCloseService(sessionContext -> {
            FileLevelFlrSession session = sessionContext.getSession();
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
