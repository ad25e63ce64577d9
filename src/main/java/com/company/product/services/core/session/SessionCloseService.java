package com.company.product.services.core.session;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;

/**
 * Closes a recovery session: unmounts what the open mounted and releases its transporter.
 */
public interface SessionCloseService<T extends AbstractSessionContext<T, S>, S extends Session> {

	void closeSession(T sessionContext) throws ItemRecoveryServiceException;
}
