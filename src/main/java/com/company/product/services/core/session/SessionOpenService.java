package com.company.product.services.core.session;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;

import java.util.List;

/**
 * Opens a recovery session (file-level or application item recovery) for a session context: mounts
 * the backup on a transporter and moves the context to ACTIVE, or to CLOSED on failure.
 */
public interface SessionOpenService<T extends AbstractSessionContext<T, S>, S extends Session> {

	void openSession(T sessionContext, ItemRecoveryOperation operation, ItemProgressListener progressListener, Boolean appScan,
			com.company.product.services.flr.FlrConstants.APP_TYPE applicationType, List<String> originalDriveUuids) throws ItemRecoveryServiceException;
}
