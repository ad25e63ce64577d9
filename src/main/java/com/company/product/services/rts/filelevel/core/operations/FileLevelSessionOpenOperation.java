package com.company.product.services.rts.filelevel.core.operations;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionContext;
import com.company.product.services.rts.filelevel.core.session.FileLevelSessionOpenService;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;
import com.company.product.services.rts.rts.core.operations.AbstractSessionOpenOperation;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens file-level item recovery sessions (physical machines, file shares): the context is stored at once and the plugin's
 * session on the backup is opened in a task; the open operation's id is returned to poll.
 */
@Component
public class FileLevelSessionOpenOperation extends AbstractSessionOpenOperation<FileLevelSessionContext, FileLevelFlrSession> {

    @Autowired
    private FileLevelSessionOpenService fileLevelSessionOpenService;

    @Autowired
    private FileLevelSessionCloseOperation fileLevelSessionCloseOperation;

    @PostConstruct
    private void init() {
        setSessionOpenService(fileLevelSessionOpenService);
    }

    @Override
    protected FileLevelSessionContext newSessionOpenContext() {
        return new FileLevelSessionContext();
    }

    @Override
    public AbstractSessionCloseOperation getSessionCloseOperation() {
        return fileLevelSessionCloseOperation;
    }
}
