package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.util.logging.core.AlerterImpl;
import com.company.product.services.rts.rts.core.operations.AbstractSessionCloseOperation;

import org.apache.logging.log4j.Level;

/**
 * An operation that can close the session it works in (when it is done with it, when it failed, or
 * when the session expired), through the session type's close operation.
 *
 * @param <T> the session context type
 * @param <S> the session type
 */
public interface CloseableItemRecoveryOperation<T extends AbstractSessionContext<T, S>, S extends Session> {

    /**
     * The close operation of the session type.
     */
    AbstractSessionCloseOperation getSessionCloseOperation();

    /**
     * The close operation of the session's type (for an operation that works in sessions of several types).
     */
    default AbstractSessionCloseOperation getSessionCloseOperation(T sessionContext) {
        return getSessionCloseOperation();
    }

    /**
     * Closes the session forcibly, as the calling account; failures are logged.
     */
    default void closeSession(T sessionContext, boolean async) {
        closeSession(sessionContext, BasicAccountInfo.create(), async, true);
    }

    /**
     * Closes the session as {@code accountInfo}; failures are logged.
     */
    @SuppressWarnings("unchecked")
    default void closeSession(T sessionContext, BasicAccountInfo accountInfo, boolean async, boolean force) {
        if (sessionContext == null) {
            return;
        }
        try {
            CloseContextRequest<T> request = new CloseContextRequest<T>().setExplicitContext(sessionContext);
            request.setAccountInfo(accountInfo).setSessionUuid(sessionContext.getUuid()).setForce(force);
            request.setAsync(async);
            getSessionCloseOperation(sessionContext).run(request);
        } catch (Throwable t) {
            AlerterImpl.logExceptionStatic(Level.ERROR, t);
        }
    }

    /**
     * Closes the session when a close was asked for while the operation ran.
     */
    default void closeIfPending(T sessionContext, BasicAccountInfo accountInfo) {
        if (sessionContext != null && sessionContext.isClosePending()) {
            closeSession(sessionContext, accountInfo, false, true);
        }
    }
}
