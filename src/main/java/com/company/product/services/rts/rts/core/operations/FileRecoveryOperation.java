/*
 * Runs a file recovery for an existing agent session as a queued task, so run returns the new
 * operation id before any restore work happens. doRecover registers the operation in the
 * AgentSessionContext, emits a started event with resolver-converted paths, and rejects the
 * request when drive letters would run out. It then installs a stop callback and calls
 * FileRecoveryService.recover. Afterwards it force-closes the agent session synchronously and
 * emits a completion event whose status reflects failure, interruption or a stop request. Failures
 * in event emission and session closing are only logged through alerter, so they never change the
 * operation's outcome.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.file.recovery.FileRecoveryService;
import com.company.product.services.rts.file.recovery.FileRecoveryServiceException;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.events.FileRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.FileRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileRecoveryOperation extends AbstractItemRecoveryOperation {
  /**
   * Performs the actual restore and sends stop signals from the callback set in doRecover.
   */
  @Autowired private FileRecoveryService fileRecoveryService;

  /**
   * Closes the agent session, forced and synchronous, after every recovery attempt, whether it
   * succeeds or fails.
   */
  @Autowired private AgentSessionCloseOperation agentSessionCloseOperation;
  /**
   * Upper bound for the context's drive letter count plus the partition-named resolver entries; a
   * sum of 25 or more rejects the recovery.
   */
  private static final int WINDOWS_MAX_DRIVE_LETTERS_C_TO_Z = 24;

  /**
   * Returns the operation id straight after queueing. Errors inside the task are not thrown to the
   * caller; they mark the operation failed and send a FAILED completion event. Only errors while
   * looking up the context, building the operation or queueing are wrapped in
   * RtsItemRecoveryServiceException.
   */
  public String run(FileRecoveryRequest request) throws RtsItemRecoveryServiceException {
    try {
      AgentSessionContext agentContext =
          ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
      // This RecoveryRequest is a separate object from the FileRecoveryRequest. doRecover attaches
      // the stop callback to it, and its isStop flag later decides between STOPPED and COMPLETED.
      ItemRecoveryOperation operation =
          new ItemRecoveryOperation(false).setRequest(new RecoveryRequest());
      taskExecutorService.queue(
          Lang.get("services.rts.recovery.task"),
          BasicAccountInfo.create(),
          (factory) -> {
            try {
              doRecover(agentContext, request, operation);
            } catch (Throwable e) {
              // Reached when doRecover itself throws, for example while converting paths before
              // its own try block, which is not covered by doRecover's internal handling.
              alerter.error(e);
              operation.setFailed().setReason(Utils.getDescription(e));
              notifyOnCompletion(
                  agentContext.getVirtualMountSessionContext(),
                  FlrConstants.OPERATION_STATUS.FAILED,
                  operation.getId(),
                  operation.getReason());
            }
          });
      return operation.getId();
    } catch (Throwable t) {
      throw new RtsItemRecoveryServiceException(t);
    }
  }

  private void doRecover(
      AgentSessionContext agentContext, FileRecoveryRequest request, ItemRecoveryOperation operation)
      {
    // CIFS credentials held by the context overwrite whatever credential the request carried, and
    // the started event reports that replaced credential.
    if (agentContext.getCifsCredentials() != null) {
      request.setCredentialDto(agentContext.getCifsCredentials());
    }
    // Adds operation of item level recovery to agent context.
    agentContext.getOperations().put(operation.getId(), operation);
    // Converts paths with the mount resolver for the started event.
    FilesystemObjectNameResolver resolver =
        agentContext.getVirtualMountSessionContext().getResolver();
    // The converted list only feeds the started event; recover still receives the request with its
    // original paths.
    List<String> convertedPaths = new ArrayList<>(request.getPaths().size());
    for (String p : request.getPaths()) {
      convertedPaths.add(RtsUtils.convertPath(p, resolver, true));
    }
    notifyOnStart(operation.getId(), request, agentContext, convertedPaths);
    // Stays null if anything fails before recover returns, which the catch block uses to choose
    // where the failure reason comes from.
    RecoveryResponse response = null;
    try {
      operation.setStarted();
      // Counts the resolver entries that carry a partition name; it stays 0 for any other resolver
      // implementation.
      int mountedDiskHasPartition = 0;
      //If resolver is instance of FilesystemObjectNameResolverImpl then it will count resolver entries with partition names
      if(resolver instanceof FilesystemObjectNameResolverImpl) {
        mountedDiskHasPartition = ((FilesystemObjectNameResolverImpl) resolver).countResolverEntriesWithPartitionName();
      }
      // The check is skipped when the context has no drive letter count. Example: 20 letters plus
      // 4 partitions gives 24 and passes, while 20 plus 5 gives 25 and is rejected.
      if (agentContext.getWindowsDriveLetterCount() != null
          && (agentContext.getWindowsDriveLetterCount() + mountedDiskHasPartition)
              > WINDOWS_MAX_DRIVE_LETTERS_C_TO_Z) {
        RtsItemRecoveryException e =
                new RtsItemRecoveryException(
                        Lang.get(
                                "services.rts.file.general.error.argument",
                                Lang.get("services.rts.file.maximum.drive.letter")));
        // The response is set before throwing so that the catch block reports this message as the
        // operation's reason.
        response = new RecoveryResponse(true, Utils.getDescription(e));
        throw e;
      }
      RecoveryRequest recoveryRequest = (RecoveryRequest) operation.getRequest();
      // The callback acts only while recovery is in progress. It sends a direct stop signal when
      // the context credential has a username; otherwise it stops through the VM agent, unless the
      // mount goes to a proxy transporter, in which case nothing is sent. Signal failures are only
      // logged.
      recoveryRequest.setStopCallback(
          () -> {
            if (agentContext.isRecoveryInProgress()) {
              try {
                if (agentContext.getCredential().getUsername() != null)
                  fileRecoveryService.sendStopSignal(agentContext);
                else {
                  if (!agentContext.isMountToProxyTransporter()) { // Stop signal via the VM agent.
                    fileRecoveryService.sendStopSignalViaVmAgent(agentContext);
                  }
                }
              } catch (FileRecoveryServiceException e) {
                alerter.error(e);
              }
            }
          });
      response = fileRecoveryService.recover(agentContext, request);
      alerter.l7info("services.rts.response", response);
      // closes session in any case
    CloseContextRequest closeRequest =
        (CloseContextRequest) new CloseContextRequest()
            .setExplicitContext(agentContext)
            .setAccountInfo(BasicAccountInfo.create())
            .setForce(true)
            .setAsync(false);
    // A failed close is logged and does not stop the completion event from being sent.
    try {
      agentSessionCloseOperation.run(closeRequest);
    } catch (Throwable t) {
      alerter.error(t);
    }
    // Read after the close, so it reflects any stop requested during recovery.
    boolean wasStopped = operation.getRequest().isStop();
    // A failed response reports STOPPED if it was interrupted and FAILED otherwise, with the
    // response's reason in either case.
    if (response.isFailed()) {
      operation.setFailed().setReason(response.getReason());
      FlrConstants.OPERATION_STATUS status =
          response.isInterrupted()
              ? FlrConstants.OPERATION_STATUS.STOPPED
              : FlrConstants.OPERATION_STATUS.FAILED;
      notifyOnCompletion(
          agentContext.getVirtualMountSessionContext(),
          status,
          operation.getId(),
          operation.getReason());
    } else {
      // A successful response still reports STOPPED if a stop was requested.
      operation.setSucceeded();
      notifyOnCompletion(
          agentContext.getVirtualMountSessionContext(),
          (wasStopped)
              ? (FlrConstants.OPERATION_STATUS.STOPPED)
              : (FlrConstants.OPERATION_STATUS.COMPLETED),
          operation.getId(),
          operation.getReason());
    }
    } catch (Throwable t) {
      // Catches any throw from the try block, including the drive-letter rejection and exceptions
      // from recover, and still force-closes the session before reporting.
      CloseContextRequest closeRequest =
          (CloseContextRequest) new CloseContextRequest()
              .setExplicitContext(agentContext)
              .setAccountInfo(BasicAccountInfo.create())
              .setForce(true)
              .setAsync(false);
      try {
        agentSessionCloseOperation.run(closeRequest);
      } catch (Throwable e) {
        alerter.error(e);
      }
      // With no response the reason is the throwable's description; otherwise it is the response's
      // reason. For the drive-letter rejection, that is the description of the rejection
      // exception.
      operation.setFailed().setReason((response == null) ? Utils.getDescription(t) : response.getReason());
      notifyOnCompletion(
          agentContext.getVirtualMountSessionContext(),
          FlrConstants.OPERATION_STATUS.FAILED,
          operation.getId(),
          (response == null) ? operation.getReason() : response.getReason());
    }
  }

  /**
   * Uses InventoryUtils.getExisting for the backup object name. Any Throwable while building or
   * sending the event is logged and swallowed, so recovery continues even without a started event.
   */
  private void notifyOnStart(
      String operationUuid,
      FileRecoveryRequest request,
      AgentSessionContext agentContext,
      List<String> convertedPaths) {
    try {
      VirtualMountSessionContext context = agentContext.getVirtualMountSessionContext();
      BackupObject targetBackupObject =
          InventoryUtils.getExisting(
              this.gr,
              InventoryTypeService.toVid(context.getTargetType(), context.getTargetId()));
      // The session DTO always reports OLR support and app scan as false. The proxy transporter
      // vid is null when the context has no proxy host.
      alerter.eventInfo(
              EventConstants.SOURCE.RTS,
          new FileRecoveryStartedEvent(
              agentContext.getUuid(),
              context.getUuid(),
              operationUuid,
              new SessionRequestDto()
                  .setHvType(context.getHvType())
                  .setTargetType(context.getTargetType())
                  .setTargetId(context.getTargetId())
                  .setSavePointId(context.getSpId())
                  .setOlrSupport(false)
                  .setAppScan(false),
              new AgentSessionRequestDto()
                  .setCredentialDto(agentContext.getCredential())
                  .setVid(agentContext.getVid())
                  .setTransporterVid(agentContext.getTransporterVid())
                  .setProxyTransporterVid(
                      (agentContext.getProxyTransporterHost() != null)
                          ? InventoryTypeService.toVid(agentContext.getProxyTransporterHost())
                          : null)
                  .setMountToProxyTransporter(agentContext.isMountToProxyTransporter())
                  .setIpAddress(agentContext.getIpAddress())
                  .setPort(agentContext.getPort()),
              new FileRecoveryRequestDto()
                  .setRecoveryType(
                      DtoHelperService.convertTo(
                          FileRecoveryRequestDto.RECOVERY_TYPE.class, request.getRecoveryType()))
                  .setPaths(convertedPaths)
                  .setPathObjects(request.getPathObjects())
                  .setLocation(
                      DtoHelperService.convertTo(
                          FileRecoveryRequestDto.LOCATION.class, request.getLocation()))
                  .setOverwriteBehaviour(
                      DtoHelperService.convertTo(
                          FileRecoveryRequestDto.OVERWRITE_BEHAVIOUR.class,
                          request.getOverwriteBehaviour()))
                  .setCredentialDto(request.getCredentialDto())
                  .setPath(request.getPath()),
              targetBackupObject.getName()));
    } catch (Throwable e) {
      alerter.error(e);
    }
  }

  /**
   * Only FAILED is sent with ERROR severity; STOPPED and COMPLETED both go out as INFO. Lookup or
   * send failures are logged and swallowed.
   */
  private void notifyOnCompletion(
      VirtualMountSessionContext virtualMountSessionContext,
      FlrConstants.OPERATION_STATUS operationStatus,
      String operationUuid,
      String reason) {
    try {
      BackupObject targetBackupObject =
          InventoryUtils.getExisting(
              this.gr,
              InventoryTypeService.toVid(
                  virtualMountSessionContext.getTargetType(),
                  virtualMountSessionContext.getTargetId()));
      alerter.event(
          (operationStatus == FlrConstants.OPERATION_STATUS.FAILED)
              ? PlatformEventConstants.SEVERITY.ERROR
              : PlatformEventConstants.SEVERITY.INFO,
          EventConstants.SOURCE.RTS,
          new FileRecoveryCompleteEvent(
              operationUuid, operationStatus, reason, targetBackupObject.getName()));
    } catch (Throwable t1) {
      alerter.error(t1);
    }
  }
}
