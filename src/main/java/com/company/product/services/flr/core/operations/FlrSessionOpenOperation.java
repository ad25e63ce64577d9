package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.session.FlrSessionOpenService;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AbstractSessionOpenOperation;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens file-level item recovery sessions on backups (virtual machines, instances, Microsoft 365): the context is stored at once and the plugin's
 * session on the backup is opened in a task; the open operation's id is returned to poll.
 */
@Component
public class FlrSessionOpenOperation extends AbstractSessionOpenOperation<FlrSessionContext, FlrSession> {

    @Autowired
    private FlrSessionOpenService flrSessionOpenService;

    @Autowired
    private FlrSessionCloseOperation flrSessionCloseOperation;

    @PostConstruct
    private void init() {
        setSessionOpenService(flrSessionOpenService);
    }

    @Override
    protected FlrSessionContext newSessionOpenContext() {
        return new FlrSessionContext();
    }

    @Override
    public AbstractSessionCloseOperation getSessionCloseOperation() {
        return flrSessionCloseOperation;
    }
}
