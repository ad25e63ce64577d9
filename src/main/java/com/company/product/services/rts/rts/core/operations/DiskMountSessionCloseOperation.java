/*
 * Closes disk-mount sessions, taking the context either directly from a close request or by
 * session UUID from ephemeral data. Both entry points go through runCloseRequest, which runs
 * doClose on the task executor for async requests or inline otherwise. doClose releases the
 * ephemeral entry only when doCloseSession reports the session closed, and throws otherwise.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.call.AbstractCloseRequest;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.events.DiskMountSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.session.DiskMountSessionService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskMountSessionCloseOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private DiskMountSessionService diskMountSessionService;

    /**
     * Used by DiskMountRecoveryOperation cleanup with a forced synchronous request. A missing or
     * mistyped explicit context fails here and is wrapped.
     */
    public void run(final CloseContextRequest request) throws RtsItemRecoveryServiceException {
        try {
            runCloseRequest((DiskMountSessionContext) request.getExplicitContext(), request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * An unknown session UUID is only logged and returns normally.
     */
    public void closeSession(final CloseRequest request) throws RtsItemRecoveryException {
        try {
            DiskMountSessionContext context = (DiskMountSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());

            if (context == null) {
                alerter.l7info("services.rts.error.no.session.state", request.getSessionUuid());
                return;
            }

            runCloseRequest(context, request);

        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    private void runCloseRequest(final DiskMountSessionContext context, final AbstractCloseRequest request) {

        // Async close failures go to the request's failure callback, not to the caller, and
        // success is reported only after doClose returns.
        if (request.isAsync()) {
            BasicAccountInfo accountInfo = request.getAccountInfo() == null
                    ? BasicAccountInfo.create()
                    : request.getAccountInfo();
            taskExecutorService.queue(Lang.get("services.rts.close.task"), accountInfo,

                    new TaskClosure() {

                        @Override
                        public void execute(BeanFactory factory) {
                            try {
                                doClose(context, request);
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                    });
        } else {
            // Here the IllegalStateException from doClose propagates to run or closeSession, which
            // wrap it.
            doClose(context, request);
        }
    }

    private void doClose(DiskMountSessionContext context, AbstractCloseRequest request) {

        String sessionUuid = context.getUuid();

        // The ephemeral entry is reclaimed only after a successful close, so a refused or failed
        // close keeps the session retrievable by its UUID.
        if (doCloseSession(context, request.isForce())) {
            ephemeralDataService.reclaim("ITEM_RECOVERY_SERVICE", sessionUuid);
        } else {
            throw new IllegalStateException("Disk mount session " + sessionUuid + " was not closed");
        }
    }

    /**
     * Returns false when an unforced close meets a recovery in progress, or when the service close
     * throws.
     */
    private boolean doCloseSession(DiskMountSessionContext context, boolean force) {

        boolean closed = true;

        // without force the session is not closed while a recovery is in progress
        if (!force && context.isRecoveryInProgress()) {
            closed = false;
        }

        if (closed) {
            try {
                // Closes while holding the context's lock object.
                synchronized (context.getLOCK()) {
                    diskMountSessionService.closeSession(context);
                }
            } catch (Throwable t) {
                alerter.error(t);
                closed = false;
            }

            // The closed event is sent only after the service close succeeded.
            if (closed) {
                alerter.eventInfo(EventConstants.SOURCE.RTS, new DiskMountSessionClosedEvent(
                        context.getUserSessionId(),
                        context.getUuid()));
            }
        }

        return closed;
    }
}
