package com.company.product.services.rts.nas.core.operations;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.rts.nas.core.session.NasSessionContext;
import com.company.product.services.rts.nas.core.session.NasSessionOpenService;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AbstractSessionOpenOperation;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens file share (NAS) item recovery sessions: the context is stored at once and the plugin's
 * session on the backup is opened in a task; the open operation's id is returned to poll.
 */
@Component
public class NasSessionOpenOperation extends AbstractSessionOpenOperation<NasSessionContext, NasFlrSession> {

    @Autowired
    private NasSessionOpenService nasSessionOpenService;

    @Autowired
    private NasSessionCloseOperation nasSessionCloseOperation;

    @PostConstruct
    private void init() {
        setSessionOpenService(nasSessionOpenService);
    }

    @Override
    protected NasSessionContext newSessionOpenContext() {
        return new NasSessionContext();
    }

    @Override
    public AbstractSessionCloseOperation getSessionCloseOperation() {
        return nasSessionCloseOperation;
    }
}
