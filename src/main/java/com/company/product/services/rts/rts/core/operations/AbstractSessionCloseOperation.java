/*
 * Closes an item recovery session, using either a context passed by the caller or one looked up by
 * session UUID in the ephemeral store under "ITEM_RECOVERY_SERVICE". Both run methods go through
 * runCloseRequest, which either closes inline or queues the close as a task that reports success
 * or failure on the request. Under the context's LOCK, doCloseSession either defers the close or
 * stops the unfinished operations, clears the operations and the list cache and marks the session
 * CLOSED. Outside the lock it calls the SessionCloseService only if the session was not already
 * CLOSED. doClose reclaims the ephemeral entry only when the close really happened. Subclasses
 * supply the service through setSessionCloseService.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.session.SessionCloseService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.AbstractCloseRequest;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.events.FlrSessionClosedEvent;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import java.util.Objects;

import org.springframework.beans.factory.BeanFactory;

/**
 * Local ItemRecovery close session operation.
 *
 * @param <S> type of session.
 */
public abstract class AbstractSessionCloseOperation<T extends AbstractSessionContext<T, S>, S extends Session>
        extends AbstractItemRecoveryOperation< T, S> {

    /**
     * doCloseSession calls this service whenever the state found under the lock was not CLOSED.
     */
    private SessionCloseService<T, S> sessionCloseService;

    protected void setSessionCloseService(SessionCloseService<T, S> sessionCloseService) {
        this.sessionCloseService = sessionCloseService;
    }

    /**
     * Uses context, explicitly provided in the {@code closeContextRequest}.
     * This happens if context is preserved in the caller.
     */
    public void run(final CloseContextRequest< T> closeContextRequest) throws ItemRecoveryServiceException {
        // Wraps any throwable in ItemRecoveryServiceException; in the async case only a failure to
        // queue reaches here, and later failures go to closeRequest.failure.
        try {
            runCloseRequest(closeContextRequest.getExplicitContext(), closeContextRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Attempts to find session context identifier, returned from 'open session' call.
     * If context was not found, a message is logged and request is ignored.
     */
    public void run(final CloseRequest closeRequest) throws ItemRecoveryServiceException {
        try {
            T sessionContext = (T) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", closeRequest.getSessionUuid());

            // An unknown or already reclaimed session is only logged and the method returns
            // normally, so closing it twice is harmless.
            if (Objects.isNull(sessionContext)) {
                alerter.l7info("services.flr.no.context", closeRequest.getSessionUuid());
                return;
            }

            runCloseRequest(sessionContext, closeRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
    /**
     * Executes close operation.
     *
     * @param closeRequest close request object.
     */
    private void runCloseRequest(final T sessionContext, final AbstractCloseRequest closeRequest) {
        if (closeRequest.isAsync()) {
            // Falls back to a newly created BasicAccountInfo when the request carries no account.
            BasicAccountInfo authInfo = (closeRequest.getAccountInfo() == null)
                    ? BasicAccountInfo.create() : closeRequest.getAccountInfo();
            taskExecutorService.queue(
                Lang.get("services.flr.close.task"),
                authInfo,
                (BeanFactory factory) -> {
                    try {
                        doClose(sessionContext, closeRequest);
                        // Also reached when the close was deferred, because doCloseSession then
                        // returns false without throwing, so a pending close is reported as
                        // success.
                        closeRequest.success();
                    } catch (Throwable t) {
                        closeRequest.failure(t);
                    }
                });
            return;
        }

        // In the synchronous path, exceptions propagate to the run method, which wraps them.
        doClose(sessionContext, closeRequest);
    }

    /**
     * Closes item recovery session.
     *
     * @param sessionContext context to close.
     * @param closeRequest close context request.
     */
    private void doClose(T sessionContext, AbstractCloseRequest closeRequest) {
        String sessionUuid = sessionContext.getUuid();
        // A deferred close keeps the ephemeral entry, so the context can still be found by its
        // UUID later.
        if (doCloseSession(sessionContext, closeRequest.isForce())) {
            ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", sessionUuid);
        }
    }

    /**
     * Stops operations and closes session.
     *
     * @param sessionContext context to close.
     * @param force defines if close operation should be performed forcibly, without waiting operation
     *              to complete.
     */
    private boolean doCloseSession(T sessionContext, boolean force) {

        alerter.l7info("services.flr.before.close", sessionContext.getUuid(), force);


        // Captured under the lock to tell whether this call is the one that moves the session to
        // CLOSED.
        AbstractSessionContext.RECOVERY_SESSION_STATE originalState;

        // The open operation's shouldProlong callback uses the same lock, so prolong decisions
        // never interleave with this state change.
        synchronized (sessionContext.getLOCK()) {
            originalState = sessionContext.getState();

            // A non-forced close while a prolongable operation runs only marks the close as
            // pending and returns false.
            if (!force && sessionContext.isProlongableOperationInProgress()) {
                sessionContext.setClosePending(true);
                alerter.l7info("services.flr.close.pending", sessionContext.getUuid());
                return false;
            }

            // signal all current operations to stop
            for (ItemRecoveryOperation operation : sessionContext.getOperations().values()) {
                Request request = operation.getRequest();
                // Only operations that have neither failed nor succeeded and that hold a request
                // get the stop flag; stopping is cooperative, and this code only sets the flag.
                if (!operation.isFailed() && !operation.isSucceeded() && request != null) {

                    request.setStop(true);
                    alerter.l7info("services.flr.close.flag.set",
                            sessionContext.getUuid(), operation.getId(), request.getClass().getSimpleName());
                }
            }
            sessionContext.getOperations().clear();
            sessionContext.getListResultCache().clear();
            // Because CLOSED is set inside the lock, a second close call sees originalState CLOSED
            // and skips sessionCloseService. For example, with two concurrent closes the first
            // sees INITIAL and closes, and the second only logs and emits the event.
            sessionContext.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
        }

        // Failures of the close service are logged as a warning and not rethrown, so the method
        // still returns true and doClose reclaims the entry.
        try {
            if (!AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(originalState)) {
                sessionCloseService.closeSession(sessionContext);
            }

            alerter.l7info("services.flr.close.done", sessionContext.getUuid());
        } catch (Throwable t) {
            alerter.error(t);
            alerter.l7warn("services.flr.exception", sessionContext.getUuid(), Utils.getDescription(t));
        }
        // Emitted on every path that is not deferred, including repeated closes and failed service
        // closes.
        alerter.eventInfo(
                EventConstants.SOURCE.FLR, new FlrSessionClosedEvent(sessionContext.getUserSessionId(), sessionContext.getUuid()));
        return true;
    }
}
