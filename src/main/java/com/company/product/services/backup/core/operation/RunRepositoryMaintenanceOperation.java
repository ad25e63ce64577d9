/*
 * Runs, stops, schedules and interrupts repository maintenance (self-heal, verification, space
 * reclaim) for single repositories and for federated repositories, whose members are maintained
 * one after another. A start goes through run, which takes an exclusive repository lock and then
 * calls doStartMaintenance for one repository, or doStartFederatedRepositoryMaintenance, which
 * calls doStartMaintenance for each member. A single-repository run registers a unique
 * MaintenanceOperation, writes a running status, detaches, drives the maintenance call with
 * retries, attaches again and writes the final state and event. stop finds that registered
 * operation and stops its progress listener, which the running code polls. interruptSpaceReclaim
 * wraps stop and polls the repository until it is attached and OK or a timeout passes, using a
 * class-wide monitor shared by all callers.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.call.ResumeMaintenanceRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceFinishedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceStoppedEvent;
import com.company.product.services.backup.core.event.EventError120;
import com.company.product.services.backup.core.event.EventError154;
import com.company.product.services.backup.core.event.EventError193;
import com.company.product.services.backup.core.event.EventError78;
import com.company.product.services.backup.core.event.EventError79;
import com.company.product.services.backup.core.event.EventError84;
import com.company.product.services.backup.core.event.EventError96;
import com.company.product.services.backup.core.exception.BackupRepositoryBusyException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.execution.RepoMaintenanceExecutionServiceException;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("RunRepositoryMaintenanceOperation")
public class RunRepositoryMaintenanceOperation extends AbstractRepositoryOperation {
  /**
   * Class-wide monitor, so two interrupt callers cannot both read SPACE_RECLAIM and each issue a
   * first stop. The polling loop in interruptSpaceReclaim enters it again before it re-issues a
   * stop.
   */
  private static final Object MAINTENANCE_INTERRUPTION_LOCK = new Object();

  @Autowired
  private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

  /**
   * Result of doStartMaintenance. COMPLETED is also returned for early exits that did nothing,
   * such as a detached repository without resume or too little free space. The federated loop
   * counts SKIPPED_NOT_READY apart from the other outcomes, so a federation whose members were all
   * skipped gets status NONE instead of the attached OK state.
   */
  private enum MAINTENANCE_OUTCOME {
    COMPLETED,
    STOPPED,
    SKIPPED_NOT_READY;

    boolean wasStopped() {
      return this == STOPPED;
    }

    boolean wasSkipped() {
      return this == SKIPPED_NOT_READY;
    }
  }

  /**
   * Asks the job service for every job that blocks this repository and keeps only the running
   * ones. canProceed is true exactly when none remain; finished or queued blocking jobs do not
   * stop maintenance. Any failure is wrapped in BackupServiceException.
   */
  public OperationCheckResponse canStartMaintenance(final BackupRepository br) throws BackupServiceException {
    try {
      GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(br, Job.FILTER_TYPE.ALL));
      List<Job> blockingJobs = response.getBlockingJobs();
      // only running jobs block maintenance
      blockingJobs.removeIf(j -> !Job.STATUS.RUNNING.equals(j.getStatus()));
      return new OperationCheckResponse(blockingJobs, null, blockingJobs.isEmpty());
    }
    catch (Throwable t) {
      throw new BackupServiceException(t);
    }
  }

  /**
   * Valid only while space reclaim is running or already stopping; any other status throws,
   * wrapped. Returns true once the repository reports state OK and attached, and false on timeout
   * or thread interruption. With the default setting of 300 s, the loop sleeps 5 s per pass. The
   * timeout test is strict, so sleeping stops only when sleptMillis reaches 305000, after 61
   * sleeps and 62 state checks.
   */
  @SuppressWarnings("SpellCheckingInspection")
  public boolean interruptSpaceReclaim(final InterruptSpaceReclaimRequest request) throws BackupServiceException {
    try {
      boolean interrupted = false;
      boolean wasAlreadyStopping = false;
      BackupRepository br;

      // The status read and the first stop happen under the shared monitor. A second caller
      // therefore sees the STOPPING_SPACE_RECLAIM status that doStopMaintenance wrote for the
      // first caller, and only logs that it is waiting.
      synchronized (MAINTENANCE_INTERRUPTION_LOCK) {
        br = gr.reattach(request.getBr());
        StateInfo.STATUS status = br.getStateInfo().getStatus();

        // Any other status is rejected with FeatureNotSupportedException, which the outer catch
        // wraps. This includes a maintenance run that has already finished.
        if(status!=StateInfo.STATUS.SPACE_RECLAIM && status!=StateInfo.STATUS.STOPPING_SPACE_RECLAIM) {
          throw new FeatureNotSupportedException("unsupported repository status " + status);
        }

        wasAlreadyStopping = status == StateInfo.STATUS.STOPPING_SPACE_RECLAIM;
        if (wasAlreadyStopping) {
          alerter.l7info(Options.prefixedBy(br), "services.backup.repo.maintenance.interrupt.wait", request.getReason());
        }
        else {
          alerter.l7info(Options.prefixedBy(br), "services.backup.repo.maintenance.interrupt.start", request.getReason());
          StopMaintenanceRequest stopMaintenanceRequest = new StopMaintenanceRequest(br)
                  .setInterrupted(true).setReason(request.getReason());
          // stop writes the stopping status, with spaceReclaimInterrupted set from the request,
          // and signals the progress listener of the running operation. It does not wait for the
          // maintenance to end, so the polling loop below waits for the result.
          stop(stopMaintenanceRequest);
        }
      }

      // The setting is in seconds and is turned into milliseconds here. For example, 300 gives
      // 300000, and 60 gives 60000.
      int sleptMillis = 0, interruptTimeoutMillis = 1000 * settingsService.getIntegerValue("system.repository.maintenance.interrupt.timeout.seconds", 300);
      do {
        br = gr.reattach(br);
        
        // Success is the final state that doStartMaintenance writes after it attaches again: state
        // OK and attached true.
        if(br.getStateInfo().getState()== Stateful.STATE.OK && br.getStateInfo().getAttached()) {
          interrupted = true;
          break;
        }

        // A plain SPACE_RECLAIM status means the stopping status was overwritten;
        // doStartMaintenance writes SPACE_RECLAIM when a run starts. The stop is then issued
        // again. The status is read again under the monitor so that this caller does not race
        // another interrupt caller.
        if(br.getStateInfo().getStatus()== StateInfo.STATUS.SPACE_RECLAIM) {
          synchronized(MAINTENANCE_INTERRUPTION_LOCK) {
            br = gr.reattach(br);
            if(br.getStateInfo().getStatus()== StateInfo.STATUS.SPACE_RECLAIM) {
              alerter.l7info(Options.prefixedBy(br), "services.backup.repo.maintenance.interrupt.retry", request.getReason());
              StopMaintenanceRequest stopMaintenanceRequest = new StopMaintenanceRequest(br)
                      .setInterrupted(true).setReason(request.getReason());
              stop(stopMaintenanceRequest);
            }
          }
        }

        // The timeout is checked before the sleep. The state is therefore always checked once more
        // after the last sleep.
        if(sleptMillis > interruptTimeoutMillis) {
          break;
        }

        try {
          Thread.sleep(5000   );
          sleptMillis += 5000;
        }
        catch(InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      while(true);

      alerter.l7info(Options.prefixedBy(br), "services.backup.repo.maintenance.interrupt.finish", interrupted, wasAlreadyStopping, request.getReason(), sleptMillis, interruptTimeoutMillis);
      return interrupted;
    }
    catch (Exception e) {
      throw new BackupServiceException(e);
    }
  }

  /**
   * Entry point for starting maintenance. In the master tenant of a multitenant setup, and for a
   * repository that is not ready for use, it returns quietly. Otherwise it locks the repository
   * exclusively for the action and dispatches on the federated flag. On failure it marks the
   * repository failed, raises one alarm and rethrows. The lock is released in finally on every
   * path after it was taken.
   */
  public void run(final StartMaintenanceRequest request) throws BackupServiceException {
    if(MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
      alerter.l7info("services.backup.repo.maintenance.skip");
      return;
    }

    LockContainer lock = null;

    BackupRepository br = gr.reattach(request.getBr());
    // A repository that is not ready is skipped with no alarm, no exception and no lock.
    if (br.isNotReadyForUse()) {
      return;
    }

    boolean silent = request.isSilent();
    // Taken from the request flags in the order self-heal, space reclaim, verification. A request
    // with none of these flags throws here, before the try block, so no alarm is raised.
    BackupService.REPO_ACTION action = convertRepoActionToMaintenanceAction(request);

    DateTime start = DatetimeUtils.getCurrentDatetime();
    // Ties the start event, the failure alarm and the finish event of this run together. Each
    // federated member run gets its own id.
    String processUuid = UUID.randomUUID().toString();
    try {
      final boolean resumeRequest = request instanceof ResumeMaintenanceRequest;
      alerter.l7info("services.backup.repo.maintenance.start", request.getInitiator(), silent, resumeRequest, request.isInterruptSpaceReclaim(), request.getDeadline());

      // The lock reason matches the action. If the lock cannot be had, the LockServiceException is
      // handled in the catch below, where lock is still null or not granted.
      lock = lockExclusively(br,
              toLockOwner(Lang.get("services.backup.repo.lock.maintenance")),
              convertRepoActionToLockReason(action));
      
      br = gr.reattach(br);
      BackupRepository federatedRepo = null;
      // A federated parent goes through the member loop, which also writes the parent's status and
      // final state.
      if(br.isFederatedRepository()) {
        federatedRepo = br;
        doStartFederatedRepositoryMaintenance(br, action, request, resumeRequest, request.isInterruptSpaceReclaim(), silent, request.getInitiator(), request.getInitiatorUser(), processUuid, request.getDeadline(), start);
      }
      else { // can be a FEDERATED_REPOSITORY member or a NON_FEDERATED_REPOSITORY
        // The outcome is ignored here; skipped and stopped runs end normally. The path serves both
        // a federated member and a standalone repository.
        doStartMaintenance(br, action, resumeRequest, request.isInterruptSpaceReclaim(), silent, request.getInitiator(), request.getInitiatorUser(), request.getPreferredErrorTarget(), processUuid, request.getDeadline());

        // After a member's maintenance, its parent's stats and backup-object state must be
        // refreshed. The parent is looked up by id for that.
        if(br.isFederatedRepositoryMember()) {
          federatedRepo = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
        }
      }

      // Runs only after a successful dispatch, for both the federated-parent path and the member
      // path.
      if(federatedRepo != null) {
        repositoryService.updateFederatedRepositoryStats(federatedRepo);
        backupObjectService.updateFederatedBackupObjectState(federatedRepo);
      }
    }
    catch (Throwable t0) {
      // The root cause decides the reaction. DuplicateOperationException means another operation
      // is already registered for the repository. A LockServiceException with no granted lock
      // means the lock could not be taken. If the request sets skipOnLockFail, both cases return
      // quietly, with no alarm and no state change.
      Throwable t = Utils.getRootCause(t0);
      boolean cannotRegister = Utils.getRootCause(t) instanceof DuplicateOperationException;
      boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;
      if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) return;
      // The repository is marked failed only if this run held the lock and its registration was
      // not refused. A run that never owned the repository therefore does not overwrite another
      // run's state. Errors here are only logged, so the original failure is still reported.
      if(lock != null && !cannotRegister) {
        try {
          updateRepositoryFailedState(br);
        }
        catch (Throwable t1) {
          alerter.error(t1);
        }
      }
      // The alarm is transient when the request is silent or when the cause itself is flagged
      // silent. doStartMaintenance sets that flag after errors it already reported through
      // handleError or its own alarms.
      boolean keepSilence = silent || (t instanceof BackupServiceException && ((BackupServiceException)t).isSilent());
      createAlarm(request.isScheduleInitiator(), br, t, action, processUuid, start, keepSilence);
      throw new BackupServiceException(t);
    }
    finally {
      // Also runs on the early return inside the catch, so a skipped run still releases whatever
      // lock it got.
      lockService.unlock(lock);
    }
  }
  
  /**
   * A standalone repository or a member is set INACCESSIBLE directly. A federated parent does not
   * get that state; its state is recomputed by updateFederatedRepositoryState, as is the parent of
   * a failed member.
   */
  private void updateRepositoryFailedState(BackupRepository br) throws RepositoryServiceException, BackupObjectServiceException, BackupServiceException {
    // federated repository whose state gets refreshed afterwards
    BackupRepository federatedRepo = null;
    if(!br.isFederatedRepository()) {
      repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE));
    }
    if(br.isFederatedRepository()) {
      federatedRepo = br;
    }
    else if(br.isFederatedRepositoryMember()) {
      federatedRepo = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
    }

    if(federatedRepo != null) {
      repositoryService.updateFederatedRepositoryState(federatedRepo);
    }
  }

  /**
   * Lock and busy failures are warnings: EventError96 when a schedule started the run,
   * EventError78 otherwise. Every other failure is an error alarm that carries the seconds since
   * start. For example, a start 150 s before the failure records 150. The silent flag only makes
   * the alarm transient; it does not suppress it.
   */
  private void createAlarm(boolean scheduleInitiator, BackupRepository br, Throwable t, BackupService.REPO_ACTION action, String processUuid, DateTime start, boolean silent) {
    if ((t instanceof LockServiceException) || (t instanceof BackupRepositoryBusyException)) {
      if(scheduleInitiator) {
        alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError96(br, action).setTransient(silent));
      }
      else {
        alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError78(br, action).setTransient(silent));
      }
    }
    else {
      alerter.alarmError(
          EventConstants.SOURCE.BACKUP,
          new BackupRepositoryMaintenanceFailedAlarm(
              br,
              t,
              Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(),
              action,
              processUuid
          ).setTransient(silent)
      );
    }
  }

  /**
   * For a federated parent, each member is stopped first, then the parent itself. An exception
   * from a member stop propagates before the remaining members and the parent are handled. A
   * repository with no registered maintenance operation is only logged.
   */
  public void stop(final StopMaintenanceRequest request) throws BackupServiceException {
    final BackupRepository repository = request.getBr();
    if(repository.isFederatedRepository()) {
      List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(repository);
      for(BackupRepository repositoryMember : repositoryMembers) {
        doStopMaintenance(repositoryMember, request.getInterrupted(), request.getReason());
      }
      doStopMaintenance(repository, request.getInterrupted(), request.getReason());
    }
    else {
      doStopMaintenance(repository, request.getInterrupted(), request.getReason());
    }
  }

  /**
   * Starts maintenance from a schedule for one target. It reads the enabled and override-jobs
   * flags for that target, and returns with a warning if the schedule is disabled. A busy
   * repository raises EventError96 and is rethrown wrapped. Otherwise it builds a
   * StartMaintenanceRequest with the SCHEDULE initiator and calls run.
   */
  @SuppressWarnings("SpellCheckingInspection")
  public void runScheduledMaintenance(BackupRepository br, BackupService.REPO_ACTION target, @N DateTime deadline) throws BackupServiceException {
    try {
      br = gr.reattach(br);
      if (br.isNotReadyForUse()) {
        return;
      }

      BackupRepositoryMaintenanceInfo maintenanceInfo = br.getMaintenanceInfo();
      boolean isEnabled, canOverrideJobs, interruptSpaceReclaim = false;

      switch (target) {
        case SELF_HEAL:
          isEnabled = maintenanceInfo.getUseSelfHealScheduleDesired();
          canOverrideJobs = maintenanceInfo.getSelfHealOverrideJobsDesired();
          break;

        case VERIFICATION:
          isEnabled = maintenanceInfo.getUseVerificationScheduleDesired();
          canOverrideJobs = maintenanceInfo.getVerificationOverrideJobsDesired();
          break;

        case SPACE_RECLAIM:
          isEnabled = maintenanceInfo.getUseConsolidationScheduleDesired();
          canOverrideJobs = maintenanceInfo.getConsolidationOverrideJobsDesired();
          // Space reclaim that may not override jobs is started with the interrupt-space-reclaim
          // flag. doStartMaintenance writes that flag into the repository state.
          interruptSpaceReclaim = !canOverrideJobs;
          break;

        default:
          // Any other REPO_ACTION is rejected. It is wrapped by the generic catch, with no busy
          // alarm.
          throw new FeatureNotSupportedException("unknown schedule target type");
      }

      if (!isEnabled) {
        alerter.l7warn("services.backup.no.schedule", br.getName());
        return;
      }

      OperationCheckResponse response = canStartMaintenance(br);

      // For example, two running jobs with override disabled make the repository busy. With
      // override enabled, the check result is ignored and the dependent processes are stopped
      // instead.
      if (!response.isCanProceed() && !canOverrideJobs) {
        throw new BackupRepositoryBusyException();
      }

      // A false result from stopAllDependentProcesses is also treated as busy.
      if (canOverrideJobs && !stopAllDependentProcesses(br, AbstractRequest.INITIATOR.SCHEDULE, target)) {
        throw new BackupRepositoryBusyException();
      }

      // Exactly one of the three action flags is set, so convertRepoActionToMaintenanceAction
      // inside run picks this target.
      StartMaintenanceRequest request = (StartMaintenanceRequest) new StartMaintenanceRequest()
              .setBr(br)
              .setDeadline(deadline)
              .setSelfHealing(BackupService.REPO_ACTION.SELF_HEAL.equals(target))
              .setVerifyBackups(BackupService.REPO_ACTION.VERIFICATION.equals(target))
              .setSpaceReclaim(BackupService.REPO_ACTION.SPACE_RECLAIM.equals(target))
              .setInterruptSpaceReclaim(interruptSpaceReclaim)
              .setInitiator(AbstractRequest.INITIATOR.SCHEDULE);
      // Failures inside run arrive wrapped in BackupServiceException. They take the generic catch
      // below, not the busy branch, and run raises its own alarm.
      run(request);
    }
    catch (BackupRepositoryBusyException e) {
      alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError96(br, target));
      throw new BackupServiceException(e);
    }
    catch (Throwable t) {
      throw new BackupServiceException(t);
    }
  }

  /**
   * Full maintenance sequence for one repository. It runs the pre-checks, registers the unique
   * operation, opens the execution record and writes the running status. It then detaches if
   * attached, calls maintenance with retries, refreshes the corruption state, attaches, writes the
   * final OK state and emits a stopped or finished event. Any throwable closes the execution as
   * FAILED and is wrapped. The operation is unregistered in finally.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private MAINTENANCE_OUTCOME doStartMaintenance(BackupRepository br,
                                       BackupService.REPO_ACTION action,
                                       boolean resume,
                                       boolean interruptSpaceReclaim,
                                       boolean silent,
                                       AbstractRequest.INITIATOR initiator,
                                       AccountInfo initiatorUser,
                                       AbstractRequest.ERROR_TARGET preferredErrorTarget,
                                       String processUuid,
                                       @N DateTime deadline
  ) throws BackupServiceException {
    Operation operation = null;
    MaintenanceExecution execution = null;
    boolean wasStopped;
    try {
      // A detached repository with no resume request is left alone and reported as COMPLETED. A
      // resume goes on even when the repository is detached, and the detach step below is then
      // skipped.
      Boolean initiallyAttached = br.getStateInfo().getAttached();
      if (!resume && !initiallyAttached) {
        return MAINTENANCE_OUTCOME.COMPLETED;
      }

      if (br.isNotReadyForUse()) {
        return MAINTENANCE_OUTCOME.SKIPPED_NOT_READY;
      }

      // Space reclaim on an inconsistent repository becomes self-heal. The status, detach reason,
      // execution type and events all use SELF_HEAL from here on.
      if (BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action) && !br.getStateInfo().getConsistent()) {
        action = BackupService.REPO_ACTION.SELF_HEAL;
      }

      // The free-space pre-check applies only to a fresh space reclaim, not to a resume. Missing
      // stats end the run with a silent exception.
      if (!resume && BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action)) {
        BackupRepositoryStats stats = br.getStats();
        if(stats == null) {
          throw new BackupServiceException(Lang.get("services.backup.maintenance.reason6")).setSilent(true);
        }

        // 500 MB
        if (stats.isFreeLowerAbs(524288000L)) {
          // The run ends as COMPLETED after this alarm, before any operation is registered or any
          // state changes.
          alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError120(br, 524288000L, brandingResolver));
          return MAINTENANCE_OUTCOME.COMPLETED;
        }
      }

      // A silent run gives the listener no start event. The same listener is stored in the
      // operation, which is how doStopMaintenance reaches it through the operation registry.
      ProgressListener progressListener = getProgressListener(
              silent ? null : new BackupRepositoryMaintenanceStartedEvent(br, action, initiator, initiatorUser, interruptSpaceReclaim, processUuid, resume),
              br, PlatformEventConstants.TYPE.ALARM, deadline
      );
      operation = new MaintenanceOperation(Lang.get("services.backup.operation.maintenance", br.getName()), progressListener);
      // Keyed by the repository's inventory id, the same key doStopMaintenance looks up. run and
      // the federated loop treat a DuplicateOperationException root cause as a refused
      // registration.
      operationService.registerUnique(InventoryTypeService.toVid(br), operation);

      // Silent runs keep no execution record; finishExecution ignores null.
      execution = silent ? null : createExecution(br, action);
      if (execution != null) {
        repositoryMaintenanceExecutionService.startExecution(execution);
      }

      UpdateRepositoryStateRequest updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br);
      StateInfo.STATUS status;
      // Sets the running status for the action. Only space reclaim stores the interrupt flag. The
      // spaceReclaimInterrupted flag is cleared for every action.
      switch (action) {
        case SELF_HEAL:
          status = StateInfo.STATUS.SELF_HEALING;
          break;
        case VERIFICATION:
          status = StateInfo.STATUS.VERIFY_BACKUPS;
          break;
        case SPACE_RECLAIM:
          status = StateInfo.STATUS.SPACE_RECLAIM;
          updateRepositoryStateRequest.setInterruptSpaceReclaim(interruptSpaceReclaim);
          break;
        default:
          throw new FeatureNotSupportedException("unsupported action type " + action);
      }
      updateRepositoryStateRequest.setStatus(status).setSpaceReclaimInterrupted(false);
      repositoryService.updateRepositoryState(updateRepositoryStateRequest);

      // The repository is detached only if it was attached at the start. A failed detach is
      // reported through handleError and then thrown as a silent exception, so run's own alarm is
      // transient.
      if (initiallyAttached) {
        RepositoryCallResponse response = backupDiscoveryService.detach(br);
        if (response.getResult() != REPOSITORY_RESULT.OK) {
          handleError(br, action, response, silent, preferredErrorTarget);
          throw new BackupServiceException(Lang.get("services.backup.maintenance.reason1")).setSilent(true);
        }

        StateInfo.DETACH_REASON detachReason = convertRepositoryActionToDetachReason(action);
        repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, false, detachReason));
      }

      RepositoryCallResponse response;
      // A stop that arrived after registration skips the maintenance call and is treated as
      // CALL_STOPPED.
      if(!progressListener.isStopped()) {
        // Corruption counts are taken before the call and compared with the counts after it, to
        // decide the corruption alarm.
        RepositoryCorruptedInfo initiallyCorruptedInfo = backupObjectService.getCorruptedInfo(br);
        alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.initial", initiallyCorruptedInfo.getTotalNotFoundBackupObject(), initiallyCorruptedInfo.getTotalNotFoundSavepoint(), initiallyCorruptedInfo.getTotalCorruptedSavepoint());

        int retryCount = 0;
        boolean doResume = resume;
        // Space reclaim also runs with self-healing on; only verification runs without it.
        boolean selfHealing = BackupService.REPO_ACTION.SELF_HEAL.equals(action) || BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action);
        do {
          // Maintenance takes 0–95% of the progress, and the attach below takes 95–100%.
          response = backupDiscoveryService.startMaintenance(
                  br,
                  selfHealing,
                  BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action),
                  BackupService.REPO_ACTION.VERIFICATION.equals(action),
                  doResume,
                  progressListener.withSpan(0, 95)
          );
          // The loop ends on OK, on a stop, on a response that cannot be retried, or when the
          // listener was stopped. For example, six retryable failures in a row make six calls with
          // five waits of 60 s in between; the sixth failure makes retryCount 6 > 5, which raises
          // EventError79 and throws.
          if(response.isOneOf(REPOSITORY_RESULT.OK, REPOSITORY_RESULT.CALL_STOPPED) || !response.isCanRetry() || progressListener.isStopped()) {
            break;
          }

          progressListener.report(0);
          if(++retryCount > 5) {
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError79(br, action));
            throw new BackupServiceException(Lang.get("services.backup.maintenance.reason7")).setSilent(true);
          }

          alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.retry", RenderingUtils.prettyMilliseconds(60000L), retryCount);
          // An InterruptedException here reaches the outer catch and fails the run.
          Thread.sleep(60000L);
          // Every retry after the first failure passes resume as true.
          doResume = true;
        }
        while(true);
        alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.done", response.toString(), progressListener.isStopped());

        // Runs for any response from the loop, including failures and stops, before the result is
        // checked below.
        backupObjectService.updateCorruptionState(br);
        RepositoryCorruptedInfo afterCorruptedInfo = backupObjectService.getCorruptedInfo(br);
        backupDiscoveryService.checkAndNotifyCorruptedAlarm(br, initiallyCorruptedInfo, afterCorruptedInfo);
      }
      else {
        response = new RepositoryCallResponse(REPOSITORY_RESULT.CALL_STOPPED, false);
      }

      // CALL_CANNOT_RESUME counts as stopped, not failed. Every other result resets progress, is
      // reported and is thrown as a silent exception.
      if (!response.isOneOf(REPOSITORY_RESULT.OK, REPOSITORY_RESULT.CALL_STOPPED, REPOSITORY_RESULT.CALL_CANNOT_RESUME)) {
        progressListener.report(0);
        handleError(br, action, response, silent, preferredErrorTarget);
        throw new BackupServiceException(Lang.get("services.backup.maintenance.reason2")).setSilent(true);
      }

      wasStopped = response.isOneOf(REPOSITORY_RESULT.CALL_STOPPED, REPOSITORY_RESULT.CALL_CANNOT_RESUME);
      // The repository is attached again even after a stop, so a stopped run still ends attached.
      response = backupDiscoveryService.attach(br, progressListener.withSpan(95, 100), true);
      if (response.getResult() != REPOSITORY_RESULT.OK) {
        progressListener.report(0);
        handleError(br, action, response, silent, preferredErrorTarget);

        throw new BackupServiceException(Lang.get("services.backup.maintenance.reason3", String.valueOf(response.getResult()))).setSilent(true);
      }

      br = gr.reattach(br);
      // EventError154 is raised when the repository is still inconsistent after attaching and its
      // maintenance was interrupted.
      if (!br.getStateInfo().getConsistent() && br.getStateInfo().getMaintenanceInterrupted()) {
        alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError154(br, brandingResolver).setTransient(silent));
      }

      // Final state: attached, detach reason AUTO, state OK. After a stop, null is passed for the
      // two space-reclaim flags instead of the false written after a completed run.
      updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br)
              .setAttached(true)
              .setDetachReason(StateInfo.DETACH_REASON.AUTO)
              .setState(Stateful.STATE.OK)
              .setInterruptSpaceReclaim(wasStopped ? null : false)
              .setSpaceReclaimInterrupted(wasStopped ? null : false);
      repositoryService.updateRepositoryState(updateRepositoryStateRequest);

      if (wasStopped) {
        alerter.alarmInfo(
                EventConstants.SOURCE.BACKUP,
                new BackupRepositoryMaintenanceStoppedEvent(
                        br,
                        operation.getDurationSeconds(),
                        action,
                        processUuid,
                        progressListener.getFirstStoppedReason()
                ).setTransient(silent)
        );
        finishExecution(execution, MaintenanceExecution.STATE.STOPPED);
      }
      else {
        // Only a successful self-heal clears the EventError84 and EventError154 alarms for the
        // repository.
        if(BackupService.REPO_ACTION.SELF_HEAL.equals(action)) {
          alerter.clearAlarmsForItem(br, EventError84.class, EventError154.class);
        }
        alerter.alarmInfo(
                EventConstants.SOURCE.BACKUP,
                new BackupRepositoryMaintenanceFinishedEvent(
                        br,
                        operation.getDurationSeconds(),
                        action,
                        processUuid
                ).setTransient(silent)
        );
        finishExecution(execution, MaintenanceExecution.STATE.SUCCEEDED);
      }
    }
    catch (Throwable t) {
      // The operation may be null here if the failure came before registration.
      finishExecution(execution, MaintenanceExecution.STATE.FAILED);
      throw new BackupServiceException(t);
    }
    finally {
      operationService.unregister(operation);
    }

    // Reached only when no exception was thrown.
    return wasStopped ? MAINTENANCE_OUTCOME.STOPPED : MAINTENANCE_OUTCOME.COMPLETED;
  }

  /**
   * Maintains a federated parent through its members. The parent status is written at 20%
   * progress. Each member then runs through doStartMaintenance with its own process id, each
   * adding 80/n percent. For example, 3 members add 26 each, giving 46, 72 and 98, then 100. The
   * loop ends after a member that was stopped. A member failure marks that member INACCESSIBLE
   * unless its registration was refused, raises an alarm for the member and throws, and run's
   * catch then handles the parent. The parent itself is never detached and has no execution
   * record.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private void doStartFederatedRepositoryMaintenance(BackupRepository br,
                                       BackupService.REPO_ACTION action,
                                       StartMaintenanceRequest request,
                                       boolean resume,
                                       boolean interruptSpaceReclaim,
                                       boolean silent,
                                       AbstractRequest.INITIATOR initiator,
                                       AccountInfo initiatorUser,
                                       String processUuid,
                                       @N DateTime deadline,
                                       DateTime start
  ) throws BackupServiceException, DuplicateOperationException, RepositoryServiceException {
    Operation operation = null;
    try {
      int progress = 20;

      if (br.isNotReadyForUse()) {
        return;
      }

      ProgressListener progressListener = getProgressListener(
              silent ? null : new BackupRepositoryMaintenanceStartedEvent(br, action, initiator, initiatorUser, interruptSpaceReclaim, processUuid, resume),
              br, PlatformEventConstants.TYPE.ALARM, deadline
      );
      operation = new MaintenanceOperation(Lang.get("services.backup.operation.maintenance", br.getName()), progressListener);
      operationService.registerUnique(InventoryTypeService.toVid(br), operation);

      UpdateRepositoryStateRequest updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br);
      StateInfo.STATUS status;
      switch (action) {
        case SELF_HEAL:
          status = StateInfo.STATUS.SELF_HEALING;
          break;
        case VERIFICATION:
          status = StateInfo.STATUS.VERIFY_BACKUPS;
          break;
        case SPACE_RECLAIM:
          status = StateInfo.STATUS.SPACE_RECLAIM;
          updateRepositoryStateRequest.setInterruptSpaceReclaim(interruptSpaceReclaim);
          break;
        default:
          throw new FeatureNotSupportedException("unsupported action type " + action);
      }
      updateRepositoryStateRequest.setStatus(status).setSpaceReclaimInterrupted(false);
      repositoryService.updateRepositoryState(updateRepositoryStateRequest);
      // Reports that the parent status is written.
      progressListener.report(progress);

      List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
      int totalRepositoryMember = repositoryMembers.size();
      boolean wasStopped = false;
      int readinessSkipped = 0;
      boolean anyHandled = false;
      for(BackupRepository repositoryMember : repositoryMembers) {
        String fmProcessUuid = UUID.randomUUID().toString();
        try {
          alerter.l7info("services.backup.repo.federated.maintenance.start", repositoryMember.getName(), request.getInitiator(), silent, resume, request.isInterruptSpaceReclaim(), request.getDeadline());
          MAINTENANCE_OUTCOME memberOutcome = doStartMaintenance(repositoryMember, action, resume, request.isInterruptSpaceReclaim(), silent, request.getInitiator(), request.getInitiatorUser(), request.getPreferredErrorTarget(), fmProcessUuid, request.getDeadline());
          if(memberOutcome.wasSkipped()) {
            readinessSkipped++;
          }
          else {
            // Takes the latest member's outcome. The loop breaks right after a stopped member, so
            // a true value is never overwritten.
            wasStopped = memberOutcome.wasStopped();
            anyHandled = true;
          }
        }
        catch(Throwable t0) {
          anyHandled = true;
          progressListener.report(0);
          Throwable t = Utils.getRootCause(t0);
          boolean cannotRegister = Utils.getRootCause(t) instanceof DuplicateOperationException;
          // A refused member registration with skipOnLockFail returns from the whole federated
          // run, without writing the parent's final state. The parent operation is still
          // unregistered in finally.
          if (cannotRegister && request.isSkipOnLockFail()) return;
          
          if(!cannotRegister) {
            try {
              repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(repositoryMember, Stateful.STATE.INACCESSIBLE));
            }
            catch (RepositoryServiceException e) {
              alerter.error(e);
            }
          }

          boolean keepSilence = silent || (t instanceof BackupServiceException && ((BackupServiceException)t).isSilent());
          createAlarm(request.isScheduleInitiator(), repositoryMember, t, action, fmProcessUuid, start, keepSilence);
          throw new BackupServiceException(t);
        }

        progress += (80 / totalRepositoryMember);
        progressListener.report(progress);
        if(wasStopped) {
          break;
        }
      }
      progressListener.report(100);

      // The parent gets status NONE only when at least one member was skipped as not ready and
      // none was handled. Otherwise it gets the same attached OK state as a single repository.
      // With no members, the loop body never runs and the parent is set to the attached OK state.
      if(readinessSkipped > 0 && !anyHandled) {
        updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br)
                .setStatus(StateInfo.STATUS.NONE);
      }
      else {
        updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br)
                .setAttached(true)
                .setDetachReason(StateInfo.DETACH_REASON.AUTO)
                .setState(Stateful.STATE.OK)
                .setInterruptSpaceReclaim(wasStopped ? null : false)
                .setSpaceReclaimInterrupted(wasStopped ? null : false);
      }

      repositoryService.updateRepositoryState(updateRepositoryStateRequest);

      // A finished event is emitted even when a member stopped or all members were skipped. There
      // is no stopped event for the parent.
      alerter.alarmInfo(
              EventConstants.SOURCE.BACKUP,
              new BackupRepositoryMaintenanceFinishedEvent(
                      br,
                      operation.getDurationSeconds(),
                      action,
                      processUuid
              ).setTransient(silent)
      );
    }
    finally {
      operationService.unregister(operation);
    }
  }

  /**
   * Writes the repository state from the response; errors there are only logged. It then raises
   * one alarm: EventError193 with the response-specific text when there is text, otherwise the
   * generic handleRepositoryResponse path.
   */
  private void handleError(BackupRepository br, BackupService.REPO_ACTION action, RepositoryCallResponse response, boolean silent,
                           AbstractRequest.ERROR_TARGET preferredErrorTarget) {
    try {
      updateRepositoryStateOnError(br, response);
    }
    catch (RepositoryServiceException e) {
      alerter.error(e);
    }

    String alertText = getRepositoryResponseAlertText(br, response);
    if(alertText != null) {
      AbstractEvent alarm = new EventError193(br, action, alertText);
      alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm.setTransient(silent));
    }
    else {
      handleRepositoryResponse(br, response, false, silent, preferredErrorTarget);
    }
  }

  /**
   * Acts only when a MaintenanceOperation is registered for the repository. Another kind of
   * operation throws, and no operation only logs success. The status is switched to its stopping
   * variant, or set to null for any other status. It is written before the listener is stopped, so
   * interruptSpaceReclaim sees the stopping status. The listener's stop reason is later read back
   * as the first stopped reason in the stopped event.
   */
  private void doStopMaintenance(final BackupRepository br, @N Boolean interrupted, Object reason) throws BackupServiceException {
    try {
      alerter.l7info(Options.prefixedBy(br), "services.backup.stop.maintenance.start");
      final Operation operation = operationService.getUnique(InventoryTypeService.toVid(br));
      if (operation != null) {
        if(!(operation instanceof MaintenanceOperation)) {
          throw new BackupServiceException(Lang.get("services.backup.stop.maintenance.impossible"));
        }

        UpdateRepositoryStateRequest updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br);
        StateInfo.STATUS status;
        switch (br.getStateInfo().getStatus()) {
          case SELF_HEALING:
            status = StateInfo.STATUS.STOPPING_SELF_HEALING;
            break;
          case VERIFY_BACKUPS:
            status = StateInfo.STATUS.STOPPING_VERIFY_BACKUPS;
            break;
          case SPACE_RECLAIM:
            status = StateInfo.STATUS.STOPPING_SPACE_RECLAIM;
            // The interrupted flag, which may be null, is recorded only for space reclaim.
            updateRepositoryStateRequest.setSpaceReclaimInterrupted(interrupted);
            break;
          default:
            status = null;
            break;
        }
        updateRepositoryStateRequest.setStatus(status);
        repositoryService.updateRepositoryState(updateRepositoryStateRequest);
        operation.getProgressListener().stop(reason);
      }

      alerter.l7info(Options.prefixedBy(br), "services.backup.stop.maintenance.succeeded");
    }
    catch (Throwable t) {
      alerter.l7error(Options.prefixedBy(br), "services.backup.stop.maintenance.failed", Utils.getDescription(t));
      throw new BackupServiceException(t);
    }
  }

  /**
   * The first flag set wins. For example, a request with both selfHealing and spaceReclaim set
   * gives SELF_HEAL.
   */
  private BackupService.REPO_ACTION convertRepoActionToMaintenanceAction(final StartMaintenanceRequest request) {
    if (request.isSelfHealing()) {
      return BackupService.REPO_ACTION.SELF_HEAL;
    }
    if (request.isSpaceReclaim()) {
      return BackupService.REPO_ACTION.SPACE_RECLAIM;
    }
    if (request.isVerifyBackups()) {
      return BackupService.REPO_ACTION.VERIFICATION;
    }
    throw new FeatureNotSupportedException("unknown maintenance type");
  }
  
  /**
   * Maps the action to the detach reason written after a successful detach; any other action
   * throws.
   */
  private StateInfo.DETACH_REASON convertRepositoryActionToDetachReason(BackupService.REPO_ACTION action) {
    StateInfo.DETACH_REASON detachReason;
    switch (action) {
      case SELF_HEAL:
        detachReason = StateInfo.DETACH_REASON.SELF_HEAL;
        break;
      case VERIFICATION:
        detachReason = StateInfo.DETACH_REASON.VERIFICATION;
        break;
      case SPACE_RECLAIM:
        detachReason = StateInfo.DETACH_REASON.SPACE_RECLAIM;
        break;
      default:
        throw new FeatureNotSupportedException("action not supported");
    }
    return detachReason;
  }

  /**
   * Maps the action to the reason recorded with the exclusive lock in run; any other action
   * throws.
   */
  private LockingConstants.LOCK_REASON convertRepoActionToLockReason(BackupService.REPO_ACTION action) {
    LockingConstants.LOCK_REASON lockReason = null;
    switch (action) {
      case SELF_HEAL:
        lockReason = LockingConstants.LOCK_REASON.SELF_HEALING;
        break;
      case VERIFICATION:
        lockReason = LockingConstants.LOCK_REASON.BACKUP_VERIFICATION;
        break;
      case SPACE_RECLAIM:
        lockReason = LockingConstants.LOCK_REASON.SPACE_RECLAIM;
        break;
      default:
        throw new FeatureNotSupportedException("unsupported repository action");
    }
    return lockReason;
  }

  /**
   * Maps the action to the execution record type; any other action throws.
   */
  private MaintenanceExecution.TYPE convertRepoActionToMaintenanceExecution(BackupService.REPO_ACTION action) {
    MaintenanceExecution.TYPE maintenanceType;
    switch (action) {
      case SELF_HEAL:
        maintenanceType = MaintenanceExecution.TYPE.SELF_HEAL;
        break;
      case VERIFICATION:
        maintenanceType = MaintenanceExecution.TYPE.BACKUP_VERIFICATION;
        break;
      case SPACE_RECLAIM:
        maintenanceType = MaintenanceExecution.TYPE.SPACE_RECLAIM;
        break;
      default:
        throw new FeatureNotSupportedException("unsupported repository action");
    }
    return maintenanceType;
  }

  /**
   * Any failure is wrapped, and it is thrown after the operation is registered but before any
   * status is written.
   */
  private MaintenanceExecution createExecution(BackupRepository br, BackupService.REPO_ACTION action) throws BackupServiceException {
    try {
      return repositoryMaintenanceExecutionService.createExecution(br, convertRepoActionToMaintenanceExecution(action));
    }
    catch (Throwable t) {
      throw new BackupServiceException(t);
    }
  }

  /**
   * A null execution, from a silent run or a failure before the record was created, is ignored.
   * Service errors are only logged, so they do not replace the run's own result or exception.
   */
  private void finishExecution(MaintenanceExecution execution, MaintenanceExecution.STATE state) {
    if(execution == null) return;

    try {
      repositoryMaintenanceExecutionService.finishExecution(execution, state);
    }
    catch (RepoMaintenanceExecutionServiceException e) {
      alerter.error(e);
    }
  }

}
