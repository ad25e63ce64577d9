package com.company.product.services.rts.msad.core.operations;

import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;

/**
 * What the Active Directory operations share: the item recovery session store, task executor and
 * alerter of item recovery operations, and the lookup of a session context by its uuid.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractMsAdOperation extends AbstractItemRecoveryOperation {

    /**
     * The stored context of the session (an agent or a virtual mount session), or null when there
     * is no such session.
     */
    protected Object getSessionContext(String sessionUuid) {
        return ephemeralDataService.get(SESSION_STORE, sessionUuid);
    }
}
