package com.company.product.services.rts.nas.core.session;

import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.services.flr.core.model.AbstractSessionContext;

/**
 * The context of an item recovery session on a file share (NAS) backup, opened through the
 * transporter of the backup's repository.
 */
public class NasSessionContext extends AbstractSessionContext<NasSessionContext, NasFlrSession> {

    @Override
    protected NasSessionContext me() {
        return this;
    }
}
