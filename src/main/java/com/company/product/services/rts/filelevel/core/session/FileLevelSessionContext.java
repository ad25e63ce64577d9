package com.company.product.services.rts.filelevel.core.session;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.services.flr.core.model.AbstractSessionContext;

/**
 * The context of an item recovery session on a file-level backup (of a physical machine's files),
 * opened through the transporter of the backup's repository.
 */
public class FileLevelSessionContext extends AbstractSessionContext<FileLevelSessionContext, FileLevelFlrSession> {

    @Override
    protected FileLevelSessionContext me() {
        return this;
    }
}
