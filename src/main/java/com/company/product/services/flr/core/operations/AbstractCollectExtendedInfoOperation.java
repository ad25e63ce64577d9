/*
 * Starts a background "collect extended info" call on the OLR session that covers a path and
 * returns an operation id that callers use to find the result later. run checks the session
 * context under its lock, finds the active OLR session info for the path, and strips that
 * session's root path from the path. It then registers the operation in the context's operation
 * map and queues a task. The task marks the operation started, calls the OLR session, and records
 * either the result or the failure reason, changing operation state only under the same context
 * lock.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoRequest;
import com.company.product.api.plugin.features.olr.call.OlrCollectExtendedInfoResult;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OlrSessionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import java.util.Objects;

public abstract class AbstractCollectExtendedInfoOperation<T extends AbstractSessionContext<T,S>,S extends Session> extends AbstractItemRecoveryOperation<T,S> implements OlrSessionInfoHolder<T,S> {

    /**
     * Returns as soon as the task is queued, so the result is not ready yet; every failure here,
     * including the service's own exceptions, is wrapped again in a new
     * ItemRecoveryServiceException.
     */
    public String run(String sessionUuid, String path) throws ItemRecoveryServiceException {
        try {
            T sessionContext = retrieveContext(sessionUuid);
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);
            // The task changes operation state under this same lock, so readers of the context see
            // consistent operation state.
            synchronized (sessionContext.getLOCK()) {
                assertActive(sessionContext);

                if (!sessionContext.isOlrSupport()) {
                    throw new ItemRecoveryServiceException(Lang.get("services.flr.error.olr.not.supported"));
                }
                alerter.l7info("services.olr.before.extended", sessionContext.getUuid(), path);

                OlrSessionInfo olrSessionInfo = getOlrSessionInfo(sessionContext, path);
                // Both a missing OLR session and one in any state other than ACTIVE are rejected
                // with the same message.
                if (Objects.isNull(olrSessionInfo) || !olrSessionInfo.getState().equals(OlrSessionInfo.STATE.ACTIVE)) {
                    throw new ItemRecoveryServiceException(Lang.get("services.olr.not.opened"));
                }
                String olrSessionInfoPath = olrSessionInfo.getPath();
                // Example: session path "/db1" and path "/db1/tables/t" give "/tables/t". A null
                // session path, or a path without that prefix, is passed through unchanged.
                String relativePath = Objects.isNull(olrSessionInfoPath) || !path.startsWith(olrSessionInfoPath) ? path : path.substring(olrSessionInfoPath.length());
                OlrCollectExtendedInfoRequest request = new OlrCollectExtendedInfoRequest(relativePath);
                operation.setRequest(request);
                // Registered before the task is queued, so the returned id can be looked up even
                // before the task starts.
                sessionContext.getOperations().put(operation.getId(), operation);

                startOperation(sessionContext, operation, olrSessionInfo.getSession());
            }
            return operation.getId();
        } catch (Throwable t){
            throw new ItemRecoveryServiceException(t);
        }
    }

    private void startOperation(final T sessionContext, final ItemRecoveryOperation operation,
                                final OlrSession olrSession) {
        taskExecutorService.queue(Lang.get("services.flr.extended.info.task"), BasicAccountInfo.create(), factory -> {

            OlrCollectExtendedInfoResult result;
            try {
                synchronized (sessionContext.getLOCK()) {
                    operation.setStarted();
                }
                OlrCollectExtendedInfoRequest request = (OlrCollectExtendedInfoRequest)operation.getRequest();
                result = olrSession.collectExtendedInfo(request);
                // Any exception from this check goes to the catch below, and the operation is then
                // marked failed instead of succeeded.
                assertHasResult(result);

                synchronized (sessionContext.getLOCK()) {
                    // A successful call is recorded as exactly one found item.
                    operation.setResult(result).setSucceeded().setFound(1);
                }
                alerter.l7info("services.olr.extended.done", sessionContext.getUuid(), request.getPath());
            } catch (Throwable t) {
                alerter.error(t);
                synchronized (sessionContext.getLOCK()) {
                    operation.setFailed().setReason(Utils.getDescription(t));
                }
                alerter.l7warn("services.flr.exception", sessionContext.getUuid(), operation.getReason());
            }
        });
    }
}
