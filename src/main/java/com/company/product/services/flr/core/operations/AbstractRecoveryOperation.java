/*
 * Runs an item recovery on an open session in two phases. On the caller's thread, it checks the
 * session under its lock, builds the plugin request and registers a new operation. A queued task
 * then performs the recovery and records the outcome on that operation. Subclasses supply the
 * plugin request, the started, progress and completion events, and the failure text, while
 * doRecover hands the request to a NAS or file-level session. The session lock guards each change
 * to the operation's state, and events are raised outside it.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Recovery of items of an open item recovery session (a file share or file-level backup) to their
 * original place, a share or a download, run in the background through the session's plugin. The
 * kind of session builds the plugin's request ({@link #createSession}) and the events telling how the
 * recovery goes; the operation's id is returned at once and the console polls it.
 *
 * @param <T>  the session context type
 * @param <S>  the session type
 * @param <R>  the recovery request type
 * @param <SR> the plugin's recovery request type
 */
public abstract class AbstractRecoveryOperation<T extends AbstractSessionContext<T, S>, S extends Session,
        R extends CommonRecoveryRequest, SR extends RecoveryRequest> extends AbstractItemRecoveryOperation<T, S> {

    /**
     * The plugin's request for the recovery.
     */
    protected abstract SR createSession(R recoveryRequest) throws ItemRecoveryServiceException;

    /**
     * Called inside the background task. A failure while building or raising this event is only
     * logged, and the recovery still runs.
     */
    protected abstract BasicEvent prepareStartedEvent(R recoveryRequest, T sessionContext, String operationUuid,
            SessionRequestDto sessionRequestDto);

    /**
     * Raised once after a success, with the number of selected paths as the total found.
     */
    protected abstract BasicEvent prepareProgressEvent(String operationUuid, long totalFound, T sessionContext);

    /**
     * operationReason is null on success and holds the failure or stop text otherwise.
     */
    protected abstract BasicEvent prepareCompleteEvent(T sessionContext, String operationUuid, FlrConstants.OPERATION_STATUS operationStatus,
            String operationReason);

    /**
     * The failure as the user is told it.
     */
    protected abstract String prepareRecoveryResponseReason(Throwable throwable, SR sessionRecoveryRequest, T sessionContext);

    /**
     * Starts the recovery; returns the id of its operation.
     */
    public String run(final R recoveryRequest) throws ItemRecoveryServiceException {
        // Fails at once if the session no longer exists. The lookup also postpones the session's
        // expiry.
        final T sessionContext = retrieveContext(recoveryRequest.getSessionUuid());
        // The operation is prolongable, so the session's expiry is postponed while the recovery
        // runs.
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(true);
        final SR sessionRecoveryRequest;
        // The activity check, the request building and the registration happen under one lock, so
        // the session cannot start closing in between. If createSession throws, nothing is
        // registered and the error reaches the caller.
        synchronized (sessionContext.getLOCK()) {
            assertActive(sessionContext);
            sessionRecoveryRequest = createSession(recoveryRequest);
            operation.setRequest(sessionRecoveryRequest);
            // The operation is registered before the task is queued, so the returned id can be
            // polled at once while the state is still INITIAL.
            sessionContext.getOperations().put(operation.getId(), operation);
        }
        // A snapshot of the session's settings, taken on the caller's thread, for the started
        // event.
        final SessionRequestDto sessionRequestDto = new SessionRequestDto()
                .setHvType(sessionContext.getHvType())
                .setTargetType(sessionContext.getTargetType())
                .setTargetId(sessionContext.getTargetId())
                .setSavePointId(sessionContext.getSpId())
                .setOlrSupport(sessionContext.isOlrSupport())
                .setAppScan(sessionContext.getAppScan())
                .setAppType(sessionContext.getApplicationType())
                .setProxyTransporterVid(sessionContext.getProxyTransporterVid());

        alerter.l7info("services.rts.recovery.before", sessionContext.getUuid(), operation.getId(), recoveryRequest.toString());
        taskExecutorService.queue(Lang.get("services.rts.recovery.task"), BasicAccountInfo.create(), factory -> {
            try {
                // The started event has its own try, so a failing event cannot keep the recovery
                // from running.
                alerter.eventInfo(EventConstants.SOURCE.RTS, prepareStartedEvent(recoveryRequest, sessionContext, operation.getId(), sessionRequestDto));
            } catch (Throwable t) {
                alerter.error(t);
            }
            try {
                synchronized (sessionContext.getLOCK()) {
                    operation.setStarted();
                }
                doRecover(sessionContext.getSession(), sessionRecoveryRequest);
                // The count is the number of selected paths, not a number reported by the plugin.
                // A null selection counts as 0.
                long recovered = recoveryRequest.getSelectedPaths() == null ? 0 : recoveryRequest.getSelectedPaths().size();
                synchronized (sessionContext.getLOCK()) {
                    operation.setSucceeded().setFound(recovered);
                }
                alerter.eventInfo(EventConstants.SOURCE.RTS, prepareProgressEvent(operation.getId(), recovered, sessionContext));
                alerter.eventInfo(EventConstants.SOURCE.RTS,
                        prepareCompleteEvent(sessionContext, operation.getId(), FlrConstants.OPERATION_STATUS.COMPLETED, null));
            } catch (Throwable t) {
                alerter.error(t);
                // indexOfThrowable searches the whole cause chain for that exact class, so a stop
                // wrapped in other exceptions is still treated as stopped.
                boolean stopped = ExceptionUtils.indexOfThrowable(t, StoppedActionException.class) != -1;
                // A stop keeps the exception's own description, while other failures get the
                // subclass's text for the user.
                String reason = stopped ? Utils.getDescription(t) : prepareRecoveryResponseReason(t, sessionRecoveryRequest, sessionContext);
                synchronized (sessionContext.getLOCK()) {
                    operation.setFailed().setReason(reason);
                }
                BasicEvent event = prepareCompleteEvent(sessionContext, operation.getId(),
                        stopped ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.FAILED, reason);
                // A stop is reported at INFO severity and a failure at ERROR, both carrying the
                // same reason.
                if (stopped) {
                    alerter.eventInfo(EventConstants.SOURCE.RTS, event);
                } else {
                    alerter.eventError(EventConstants.SOURCE.RTS, event);
                }
            }
        });
        // Returns without waiting for the task, so the outcome is known only by polling the
        // operation.
        return operation.getId();
    }

    /**
     * Runs the recovery in the plugin's session.
     */
    protected void doRecover(S session, SR sessionRecoveryRequest) throws Exception {
        // Only a SessionRecoveryRequest is accepted. Any other request type throws
        // FeatureNotSupportedException before any session is called.
        if (!(sessionRecoveryRequest instanceof SessionRecoveryRequest request)) {
            throw new FeatureNotSupportedException("unsupported recovery request: " + sessionRecoveryRequest);
        }
        // The NAS check comes first, so a session that is both kinds is recovered as a NAS
        // session.
        if (session instanceof NasFlrSession nasSession) {
            nasSession.recover(request);
        } else if (session instanceof FileLevelFlrSession fileLevelSession) {
            fileLevelSession.recover(request);
        } else {
            throw new FeatureNotSupportedException("the session cannot recover items: " + session);
        }
    }
}
