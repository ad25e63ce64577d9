package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.OlrSessionInfo;

/**
 * An operation that works in the application (object-level) sessions opened inside an item recovery
 * session.
 *
 * @param <T> the session context type
 * @param <S> the session type
 */
public interface OlrSessionInfoHolder<T extends AbstractSessionContext<T, S>, S extends Session> {

    /**
     * The application session the path belongs to, or null. Call under the session lock.
     */
    default OlrSessionInfo getOlrSessionInfo(T sessionContext, String path) {
        return sessionContext.getOlrSessionInfo(path);
    }
}
