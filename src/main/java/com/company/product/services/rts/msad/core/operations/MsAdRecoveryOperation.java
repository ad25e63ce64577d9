/*
 * Runs an Active Directory item recovery on an agent session as a background task and returns an
 * operation id right away. run takes the session's context and fills the request with the
 * session's CIFS credentials and converted AD paths. It stores a new operation in the context's
 * operation map under that id, then queues doRecover. doRecover converts paths, mounts the AD
 * database or keeps only .dit items, and calls the recovery service. It records status, reason
 * and, for password changes, the user result on the operation. Its finally block unmounts and
 * closes the session or flags a snapshot revert, then emits the completion event.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.msad.core.MsAdRecoveryService;
import com.company.product.services.rts.msad.core.MsAdRecoveryServiceException;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResponse;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResult;
import com.company.product.services.rts.msad.core.dto.MsAdRecoveryRequestDto;
import com.company.product.services.rts.msad.core.events.MsAdRecoveryCompleteEvent;
import com.company.product.services.rts.msad.core.events.MsAdRecoveryStartedEvent;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MsAdRecoveryOperation extends AbstractMsAdOperation {

    @Autowired
    private MsAdRecoveryService msAdRecoveryService;

    @Autowired
    private AgentSessionCloseOperation sessionCloseOperation;

    public String run(MsAdItemRecoveryRequest recoveryRequest) throws RtsItemRecoveryServiceException {
        try {
            // The session looked up by the request's uuid must be an agent session; any other type
            // fails the cast, and the catch below wraps that failure.
            final AgentSessionContext agentContext = (AgentSessionContext) getSessionContext(recoveryRequest.getSessionUuid());
            ItemRecoveryOperation operation = new ItemRecoveryOperation(false);

            // Session credentials replace the request's own only when the session has them;
            // otherwise the request keeps whatever credential it already carried.
            if (agentContext.getCifsCredentials() != null) {
                recoveryRequest.setCredentialDto(agentContext.getCifsCredentials());
            }

            // The request's items are replaced with the AD path list built from the session
            // context, so everything later, including doRecover, works on these converted paths.
            List<String> paths = MsAdRecoveryService.convertADPathList(agentContext, recoveryRequest);
            recoveryRequest.setItems(paths);
            operation.setRequest(recoveryRequest);
            // The operation is put in the context's map before it is queued, so the returned id
            // can be looked up at once, even before the task starts.
            agentContext.getOperations().put(operation.getId(), operation);
            // This only queues the work, so run returns while the recovery is still pending.
            createRecoveryTask(agentContext, operation);
            return operation.getId();
        } catch (Throwable t) {
            // Every failure, including Errors, reaches the caller as
            // RtsItemRecoveryServiceException.
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    private void createRecoveryTask(final AgentSessionContext context, final ItemRecoveryOperation operation) {
        // The task runs under a freshly created BasicAccountInfo rather than the caller's account,
        // and the executor's factory argument is not used.
        taskExecutorService.queue(Lang.get("services.rts.msad.recovery.task"), BasicAccountInfo.create(), factory -> {

            try {
                doRecover(context, operation);
            } catch (Throwable t) {
                // Anything that escapes doRecover, such as a failure before its try block, is only
                // reported here and not rethrown.
                alerter.error(t);
            }
        });
    }

    private void doRecover(AgentSessionContext context, ItemRecoveryOperation operation) {
        MsAdItemRecoveryRequest request = (MsAdItemRecoveryRequest) operation.getRequest();
        notifyOnStart(operation.getId(), request, context);
        MsAdItemRecoveryResponse response = null;
        String operationReason = null;
        FlrConstants.OPERATION_STATUS operationStatus = FlrConstants.OPERATION_STATUS.RUNNING;
        final FilesystemObjectNameResolver resolver = context.getVirtualMountSessionContext().getResolver();
        List<String> convertedPaths = new ArrayList<>(request.getItems().size());

        for (String path : request.getItems()) {
            convertedPaths.add(RtsUtils.convertPath(path, resolver, true));
        }

        // The database path is converted in place with the flag false, and a null path is left
        // null; notifyOnStart has already run, so the start event saw the path as it was before
        // this step.
        if (request.getDatabasePath() != null) {
            request.setDatabasePath(RtsUtils.convertPath(request.getDatabasePath(), resolver, false));
        }

        try {
            operation.setStarted();
            // The stop callback is attached only after the operation is marked started.
            setStopCallback(context, operation);

            // Non-DIT recovery may mount the AD database first. DIT recovery instead keeps only
            // items ending in ".dit" and converts them; for items "x/ntds.dit" and "x/edb.log"
            // only the first is sent to recover.
            if (!request.isDitRecovery()) {
                MountAD(request);
            } else {
                request.setItems(request.getItems().stream()
                        .filter(n -> n.endsWith(".dit"))
                        .map(n -> RtsUtils.convertPath(n, resolver , false))
                        .collect(Collectors.toList()));
            }

            response = msAdRecoveryService.recover(context, request);
            alerter.l7info("services.rts.msad.response", response);
            // The stop flag is read after recover returns. A run that was stopped but did not
            // report failure ends as STOPPED rather than COMPLETED.
            boolean wasStopped = operation.getRequest().isStop();

            if (response.isFailed()) {
                operationReason = response.getReason();
                operationStatus = FlrConstants.OPERATION_STATUS.FAILED;
                operation.setFailed().setReason(operationReason);
            } else {
                // On success the reason comes from the operation itself, not from the response.
                operationReason = operation.setSucceeded().getReason();
                operationStatus = wasStopped ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED;

                //Save MS AD result only for changed user passwords
                if (request.getUserPassword() == MsAdItemRecoveryRequest.USER_PASSWORD.CHANGE) {
                    // Other password modes leave the operation's result unset.
                    saveResult(operation, response.getRecoveryResult());
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            operationStatus = FlrConstants.OPERATION_STATUS.FAILED;
            // The response's reason is preferred when recover had already returned, for example
            // when saving the result threw. Otherwise the operation's reason is used, and if both
            // are null the throwable's description.
            operationReason = response == null ? operation.getReason() : response.getReason();

            if (operationReason == null) {
                operationReason = Utils.getDescription(t);
            }

            operation.setFailed().setReason(operationReason);
            // The return does not skip the finally block, so unmounting, closing and the
            // completion event also happen for failed runs.
            return;
        } finally {
            // a failed recovery to the original location with a snapshot reverts the snapshot
            if (!(operation.isFailed()
                && context.isCreateSnapshot()
                && request.getRecoveryType() == MsAdItemRecoveryRequest.RECOVERY_TYPE.ORIGINAL)
            ) {
                // The AD is unmounted unless the operation failed, the session created a snapshot
                // and the recovery targeted the original location. An unmount error is only
                // reported, so closing and notification still go ahead.
                try {
                    msAdRecoveryService.unmountAD(context);
                } catch (MsAdRecoveryServiceException t) {
                    alerter.error(t);
                }

                // In CHANGE password mode the session is not closed here, which keeps the context
                // and its operation map, holding the saved user result, open.
                if (request.getUserPassword() != MsAdItemRecoveryRequest.USER_PASSWORD.CHANGE) {
                    close(context);
                }
            } else {
                // The revert flag is set before close so the session close sees it; this branch
                // does not call unmountAD.
                context.setRevertSnapshot(true);
                close(context);
            }

            // Every run that reaches the try block sends exactly one completion event, whatever
            // its status.
            notifyOnCompletion(context.getVirtualMountSessionContext(), operationStatus, operation.getId(), operationReason);
        }
    }

    private void saveResult(ItemRecoveryOperation operation, List<MsAdUserInfo> recoveryResult) {
        MsAdItemRecoveryResult result = new MsAdItemRecoveryResult(processRecoveryResult(recoveryResult));
        operation.setResult(result);
    }

    /**
     * A null result list throws here. Because saveResult runs inside doRecover's try, that turns
     * the operation into a failed one.
     */
    private MsAdUserInfo[] processRecoveryResult(List<MsAdUserInfo> result) {
        return result.toArray(new MsAdUserInfo[0]);
    }

    private boolean needToMountAD (MsAdItemRecoveryRequest recoveryRequest) {
        // Mounting is needed only for non-DIT requests that the recovery service reports as a
        // restart of the recovery operation.
        return !recoveryRequest.isDitRecovery() && MsAdRecoveryService.isRecoveryOperationRestart(recoveryRequest);
    }

    private void MountAD (MsAdItemRecoveryRequest recoveryRequest) throws MsAdRecoveryServiceException {
        if (needToMountAD(recoveryRequest)) {
            // The session context is fetched again by the request's uuid instead of reusing the
            // context doRecover holds.
            msAdRecoveryService.mountAD((AgentSessionContext) getSessionContext(recoveryRequest.getSessionUuid()), recoveryRequest.getDatabasePath());
        }
    }

    /**
     * Builds the started event from the virtual mount session, the agent session and the request.
     * Errors are only reported, so a failed notification never stops the recovery.
     */
    private void notifyOnStart(String operationUuid, MsAdItemRecoveryRequest recoveryRequest, AgentSessionContext agentSessionContext) {
        try {
            VirtualMountSessionContext virtualMountSessionContext = agentSessionContext.getVirtualMountSessionContext();
            BackupObject targetBackupObject = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(virtualMountSessionContext.getTargetType(), virtualMountSessionContext.getTargetId()));
            String databasePath = RtsUtils.getRelativeDatabasePath(virtualMountSessionContext);

            // When the session yields no relative database path, the request's database path
            // converted with the flag true is sent instead.
            if (databasePath.isEmpty()) {
                databasePath = RtsUtils.convertPath(recoveryRequest.getDatabasePath(), virtualMountSessionContext.getResolver(), true);
            }

            alerter.eventInfo(EventConstants.SOURCE.RTS, new MsAdRecoveryStartedEvent(agentSessionContext.getUuid(), virtualMountSessionContext.getUuid(), operationUuid,
                new SessionRequestDto()
                    .setHvType(virtualMountSessionContext.getHvType())
                    .setTargetType(virtualMountSessionContext.getTargetType())
                    .setTargetId(virtualMountSessionContext.getTargetId())
                    .setSavePointId(virtualMountSessionContext.getSpId())
                    .setOlrSupport(true)
                    .setAppScan(true)
                    .setAppType(FlrConstants.APP_TYPE.MS_AD),
                new AgentSessionRequestDto()
                    .setCredentialDto(agentSessionContext.getCredential())
                    .setInstance(agentSessionContext.getInstance())
                    .setVid(agentSessionContext.getVid())
                    .setIpAddress(agentSessionContext.getIpAddress())
                    .setPort(agentSessionContext.getPort())
                    .setCreateSnapshot(agentSessionContext.isCreateSnapshot()),
                new MsAdRecoveryRequestDto(recoveryRequest)
                    .setDatabasePath(databasePath),
                targetBackupObject.getName()
            ));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void notifyOnCompletion(VirtualMountSessionContext virtualMountSessionContext, FlrConstants.OPERATION_STATUS operationStatus, String operationUuid, String reason) {
        try {
            BackupObject targetBackupObject = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(
                virtualMountSessionContext.getTargetType(),
                virtualMountSessionContext.getTargetId()
            ));

            // Only FAILED gives ERROR severity; STOPPED and COMPLETED are both sent as INFO.
            alerter.event(operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                EventConstants.SOURCE.RTS,
                new MsAdRecoveryCompleteEvent(operationUuid, operationStatus, reason, targetBackupObject.getName())
            );
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * The callback sends the stop signal only while the context reports a recovery in progress,
     * and it only reports errors from sending it.
     */
    private void setStopCallback(AgentSessionContext context, ItemRecoveryOperation operation) {
        RecoveryRequest recoveryRequest = (RecoveryRequest) operation.getRequest();
        recoveryRequest.setStopCallback(() -> {
            if (context.isRecoveryInProgress()) {
                try {
                    msAdRecoveryService.sendStopSignal(context);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        });
    }

    /**
     * The explicit context is closed by force and synchronously, so the close finishes before the
     * completion event is sent. Close errors are only reported.
     */
    private void close(AgentSessionContext context) {
        CloseContextRequest closeRequest = (CloseContextRequest) new CloseContextRequest<>()
                                                                         .setExplicitContext(context)
                                                                         .setAccountInfo(BasicAccountInfo.create())
                                                                         .setForce(true)
                                                                         .setAsync(false);
        try {
            sessionCloseOperation.run(closeRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

}
