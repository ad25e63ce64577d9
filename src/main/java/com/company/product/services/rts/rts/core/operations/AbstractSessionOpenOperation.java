/*
 * Opens an item recovery session and returns at once with its ids, doing the slow opening in a
 * background task. It builds a new context from the subclass factory with a random UUID and the
 * request's fields, and registers an open operation in it. It stores the context in the ephemeral
 * store with a ten-minute TTL and callbacks, then queues the opening with the SessionOpenService.
 * The store callback keeps the entry alive while a prolongable operation runs, and closes the
 * session when the entry is removed. closeAllSessions passes every stored context to closeSession.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.events.FlrSessionOpenedEvent;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.flr.core.operations.CloseableItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.events.CommonRecoveryFailedEvent;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.BeanFactory;

/**
 * Local ItemRecovery open session operation.
 *
 * @param <S> type of local session.
 */
public abstract class AbstractSessionOpenOperation<T extends AbstractSessionContext<T, S>, S extends Session>
       extends AbstractItemRecoveryOperation< T, S> implements CloseableItemRecoveryOperation< T, S> {

    /**
     * Default service used by the one-argument run, and set by subclasses through
     * setSessionOpenService.
     */
    private SessionOpenService<T, S> sessionOpenService;

    /**
     * Called once per run; the result is filled by the chained setters and stored under a new
     * UUID.
     */
    protected abstract T newSessionOpenContext();

    protected void setSessionOpenService(SessionOpenService<T, S> sessionOpenService) {
        this.sessionOpenService = sessionOpenService;
    }

    public OpenResponse run(final OpenRequest request) throws ItemRecoveryServiceException {
        return run(request, sessionOpenService);
    }
    
    /**
     * Creates the session context, stores it and queues the session opening task.
     */
    public OpenResponse run(final OpenRequest request, SessionOpenService<T, S> sessionOpenService) throws ItemRecoveryServiceException {
        // The random UUID is both the ephemeral store key and the session id in the response.
        String sessionUuid = UUID.randomUUID().toString();
        // The setters return the context, so setup is a single expression; the state starts as
        // INITIAL, which makes a later close call the closing service.
        T sessionContext = newSessionOpenContext()
                .setUuid(sessionUuid)
                .setUserSessionId(request.getUserSessionId())
                .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL)
                .setTargetType(request.getType())
                .setHvType(request.getHvType())
                .setTargetId(request.getId())
                .setOlrSupport(request.getOlrSupport())
                .setAppScan(request.getAppScan())
                .setApplicationType(request.getApplicationType())
                .setProxyTransporterVid(request.getProxyTransporterVid());

        // The TTL is given in minutes to the store and also logged; closeSessionOnTimeout repeats
        // the same value only for its log message.
        int ttlMinutes = 10;
        alerter.l7info("services.flr.creating.session", sessionUuid, ttlMinutes, request.toString());
        // The savepoint id and password id are applied before the context becomes visible in the
        // store.
        setupSavepointInfo(request.getSpId(), request.getSavepointEncryptionPasswordId(), sessionContext);
        
        final ItemRecoveryOperation openSessionOp = new ItemRecoveryOperation(false);
        // The operation is registered before the store and the queue, so the operation id in the
        // response is already valid and a close can set its stop flag.
        sessionContext.getOperations().put(openSessionOp.getId(), openSessionOp);

        BasicAccountInfo authInfo = BasicAccountInfo.create();
        // From here on the close operations can find the context by sessionUuid.
        ephemeralDataService.store("ITEM_RECOVERY_SERVICE", sessionUuid, sessionContext,
            ttlMinutes,
            new EphemeralCallback() {
                @Override
                public boolean shouldProlong(Object ctx) {
                    // Synchronizes on the same lock the close operation uses, so the prolong
                    // decision sees a consistent state.
                    synchronized (sessionContext.getLOCK()) {
                        return sessionContext.isProlongableOperationInProgress();
                    }
                }

                @Override
                public void onAfterRemove(Object ctx) {
                    // Runs after the entry is removed; the cast assumes the stored object is the
                    // context stored by this method.
                    closeSessionOnTimeout((T) ctx);
                }
            });

        // Queued after storing, so the task works on a context that can already be found; run does
        // not wait for it.
        taskExecutorService.queue(Lang.get("services.flr.open.task"),
            authInfo,
            (BeanFactory factory) -> {
                try {
                    // Progress updates go to openSessionOp, so the operation named in the response
                    // reflects progress and found count.
                    final ItemProgressListener progressListener =
                        (totalCount, progress) -> openSessionOp.setProgress(progress).setFound(totalCount);

                    sessionOpenService.openSession(
                        sessionContext, openSessionOp, progressListener,request.getAppScan(), request.getApplicationType(), request.getOriginalDriveUuids());

                } catch (Throwable t) {
                    // Opening failures do not reach the caller; they become an error event
                    // carrying the root cause message and are logged, and the context stays
                    // stored.
                    BasicEvent event = new CommonRecoveryFailedEvent(sessionContext.getUuid(), sessionContext.getUuid(), Utils.getRootCause(t).getMessage(), request.getOriginalRecoveryActivityId());
                    alerter.event(PlatformEventConstants.SEVERITY.ERROR, EventConstants.SOURCE.RTS, event);
                    alerter.error(t);
                }
            });

        // Emitted right after queueing, before the opening has finished.
        alerter.eventInfo(EventConstants.SOURCE.FLR, new FlrSessionOpenedEvent(request.getUserSessionId(), sessionUuid));
        return new OpenResponse(sessionUuid, openSessionOp.getId());
    }

    /**
     * Closes all sessions forcibly.
     */
    public void closeAllSessions() {
        // Each stored context is passed to closeSession with false as the second argument.
        List<T> sessions = ephemeralDataService.getAll("ITEM_RECOVERY_SERVICE");
        for (T session : sessions) {
            alerter.l7info("services.flr.session.force.close", session.getUuid());
            closeSession(session, false);
        }
    }

    /**
     * Triggered by onAfterRemove when the store drops the entry.
     */
    private void closeSessionOnTimeout(T sessionContext) {
        int ttlMinutes = 10;
        alerter.l7info("services.flr.session.timeout", sessionContext.getUuid(), ttlMinutes);
        closeSession(sessionContext, false);
    }
}
