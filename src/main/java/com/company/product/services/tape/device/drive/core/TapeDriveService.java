/*
 * Exposes tape drive management as a Spring service, turning request objects into runs of injected
 * operation beans and wrapping their failures in TapeDriveServiceException. Each long-running
 * action (attach, detach, discover, eject, scan, erase, init, remove) either runs at once on the
 * caller's thread or, when the request is marked async, is queued as a system-account task that
 * reports back through the request's success and failure callbacks. On tenant disable, running
 * drive and cartridge operations are stopped and every drive is detached, and reattachTapeDrives
 * brings drives back afterwards. Small persistence helpers each run in their own new transaction
 * to record a drive's state, status, attachment or removal.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.AbstractTapeDeviceService;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.call.AttachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.CreateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DetachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.EjectTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.RemoveTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.UpdateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.drive.core.operation.AttachTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.DetachTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.DiscoverAllTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.DiscoverTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.EjectTapeCartridgeOperation;
import com.company.product.services.tape.device.drive.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.drive.core.operation.InitTapeCartridgeOperation;
import com.company.product.services.tape.device.drive.core.operation.ManageTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.RemoveTapeDriveOperation;
import com.company.product.services.tape.device.drive.core.operation.ScanTapeCartridgeOperation;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.StringUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * DriveService implementation.
 */
@Service
public class TapeDriveService extends AbstractTapeDeviceService {

  /**
   * Handles create, update and rollback of drive records, while the operation beans below each
   * serve one request method.
   */
  @Autowired
  private ManageTapeDriveOperation manageTapeDriveOperation;

  /**
   * Protected, unlike the other fields; its tenant services are dropped at the end of
   * processOnTenantDisable, after all drives were detached.
   */
  @Autowired
  protected TapeDrivePluginService tapeDrivePluginService;

  /**
   * One operation bean per public request method below, each called only through run(request),
   * either directly or inside a queued task.
   */
  @Autowired
  private AttachTapeDriveOperation attachTapeDriveOperation;

  @Autowired
  private DetachTapeDriveOperation detachTapeDriveOperation;

  @Autowired
  private DiscoverTapeDriveOperation discoverTapeDriveOperation;

  @Autowired
  private DiscoverAllTapeDriveOperation discoverAllTapeDriveOperation;

  @Autowired
  private RemoveTapeDriveOperation removeTapeDriveOperation;

  @Autowired
  private ScanTapeCartridgeOperation scanTapeCartridgeOperation;

  @Autowired
  private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;

  @Autowired
  private InitTapeCartridgeOperation initTapeCartridgeOperation;

  @Autowired
  private EjectTapeCartridgeOperation ejectTapeCartridgeOperation;

  // ==================================================================================================================

  /**
   * Enqueue task.
   *
   * @param taskNameKey
   * @param closure
   */
  private void enqueue(final String taskNameKey, final TaskClosure closure) {
    // Every queued task runs under a system account rather than the requesting user, and its name
    // is the localized text for the given key, so callers pass message keys, not display strings.
    taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), closure);
  }

  // ==================================================================================================================

  @Override
  public void processOnTenantDisable(TenantLifecycleRequest request) throws TapeDriveServiceException {
    // Everything below, including the exception thrown when operations cannot be stopped, is
    // caught by the outer catch and rethrown wrapped in a new TapeDriveServiceException.
    try {

      // 1000 * 180 = 180000 ms, so stopAll waits up to three minutes for running standalone drive
      // and cartridge operations; the user message divides by 1000 and reports 180 seconds.
      int waitMs = 1000 * 180;
      final StopAllResponse response = operationService.stopAll(waitMs, ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE,
          ResourceConstants.TYPE.TAPE_CARTRIDGE);

      // Throw exception if we can't disable the tenant because we can't stop the current operations.
      if (response.success() == false) {
        // The log lists the names of the operations still running, joined by commas, while the
        // thrown message only gives the wait time.
        alerter.l7warn("services.tape.drive.cannot.stop.operations.log",
            new Object[]{String.join(",", response.remainingOperationNames())});
        throw new TapeDriveServiceException(Lang.get("services.tape.drive.cannot.stop.operations",
            new Object[]{Integer.valueOf(waitMs / 1000)}));
      }

      // detach all tape drives
      final List<TapeDrive> drives = gr.getAll(TapeDrive.class);
      // Drives are detached only after stopAll reported success; if it did not, the method throws
      // before any drive is touched.
      for (TapeDrive drive : drives) {
        final DetachTapeDriveRequest detachRequest = new DetachTapeDriveRequest();

        detachRequest.setTapeDrive(drive);
        detachRequest.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
        // The tenant state-change reason is mapped to a drive detach reason by the inherited
        // getDetachReason; reattachTapeDrives later compares the stored reason with USER to decide
        // whether a drive is attached again.
        detachRequest.setDetachReason(getDetachReason(request.getReason()));
        // The async flag keeps the request's default; if detach throws for one drive, the loop
        // ends at the outer catch, the remaining drives are not detached and the plugin services
        // are kept.
        detach(detachRequest);
      }

      // cleanup the tenant's plugin services
      tapeDrivePluginService.removeTenantServices();

    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * No work is done after disable; the remove and after-remove hooks below are empty as well.
   */
  @Override
  public void processOnTenantAfterDisable(TenantLifecycleRequest request) throws TapeDriveServiceException {

  }

  @Override
  public void processOnTenantRemove(TenantRemoveLifecycleRequest request) throws TapeDriveServiceException {

  }

  @Override
  public void processOnTenantAfterRemove(TenantRemoveLifecycleRequest request) throws TapeDriveServiceException {

  }

  /**
   * Create an TapeDrive.
   *
   * @param request
   *
   * @return
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public TapeDrive create(CreateTapeDriveRequest request) throws TapeDriveServiceException {
    try {
      // Any Throwable from the operation, checked or not, reaches the caller as a
      // TapeDriveServiceException with the original as cause; update below does the same.
      return this.manageTapeDriveOperation.create(request);
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Update an TapeDrive.
   *
   * @param request
   *
   * @return
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public TapeDrive update(UpdateTapeDriveRequest request) throws TapeDriveServiceException {
    try {
      return this.manageTapeDriveOperation.update(request);
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Tries to rollback any changes made to the TapeDrive.
   *
   * @param tapeDrive
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public void rollback(TapeDrive tapeDrive) throws TapeDriveServiceException {
    // No try/catch here, so whatever the operation throws passes through unwrapped, unlike create
    // and update.
    this.manageTapeDriveOperation.rollback(tapeDrive);
  }

  /**
   * Re-attach tape drives to the system.
   */
  public void reattachTapeDrives(final MultitenancyConstants.STATE_CHANGE_REASON reason) {
    // Every stored drive is visited; drives for which the inherited canReattach returns false for
    // this reason are skipped entirely.
    final List<TapeDrive> drives = gr.getAll(TapeDrive.class);
    for (TapeDrive drive : drives) {
      if (false == canReattach(drive, reason)) {
        continue;
      }

      // Read before the attach attempt so that the USER check below uses the reason stored when
      // the drive was detached.
      final StateInfo.DETACH_REASON detachReason = drive.getStateInfo().getDetachReason();
      this.alerter.l7info("services.tape.drive.attach.on.tenant.enabled", new Object[]{drive});

      // is attached?
      if (false == drive.getStateInfo().getAttached()) {
        // do not re-attach manually detached objects
        if (StateInfo.DETACH_REASON.USER != detachReason) {
          // Only drives detached for a reason other than USER are attached again, so a drive the
          // user detached stays detached; an attach failure is logged and the loop goes on with
          // the next drive.
          try {
            final AttachTapeDriveRequest attachTapeDriveRequest =
                (AttachTapeDriveRequest) new AttachTapeDriveRequest()
                    .setTapeDrive(drive)
                    .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            // The async flag keeps its default, so this attach may run on this thread or be
            // queued.
            this.attach(attachTapeDriveRequest);
          } catch (Throwable t) {
            this.alerter.error(t);
          }
        }
        // A detached drive moves on without rediscovery, whether or not the attach was tried or
        // succeeded.
        continue;
      }

      // rediscover drives which are being updated or need a refresh
      boolean doRefresh = false;
      try {
        // Already attached drives are rediscovered when their status is UPDATING or the cartridge
        // service reports they need a refresh; e.g. an attached drive with status NONE and no
        // refresh need is left untouched.
        doRefresh = StateInfo.STATUS.UPDATING == drive.getStateInfo().getStatus() ||
            tapeCartridgeService.needToRefresh(drive);

        if (doRefresh) {
          final DiscoverTapeDriveRequest discoverRequest = new DiscoverTapeDriveRequest().setTapeDrive(drive);
          // Discovery is queued with ignoreDetached set, so the loop does not wait for each
          // drive's discovery to finish.
          discoverRequest.setIgnoreDetached(true);
          discoverRequest.setAsync(true);
          this.discover(discoverRequest);
        }
      } catch (Throwable t) {
        // Errors from the refresh check or from queueing are logged and the loop continues with
        // the next drive.
        this.alerter.error(t);
      }
    }
  }

  // ------------------------------------------------------------------------------------------------------------------
  // Operations
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Attach the Drive.
   *
   * @param request
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public void attach(
      final AttachTapeDriveRequest request) throws TapeDriveServiceException {
    try {

      // In the async branch the method returns once the task is queued, so the outer catch only
      // sees queueing errors and failures of the run go to request.failure; in the sync branch the
      // run's exception is wrapped and the request callbacks are not invoked here.
      if (request.isAsync()) {
        this.enqueue("services.tape.drive.attach.task.name", factory -> {
          try {
            attachTapeDriveOperation.run(request);
            // Success is reported only after run returns normally; a throw skips it and goes to
            // failure instead.
            request.success();
          } catch (Throwable t) {
            request.failure(t);
          }
        });

      } else {
        attachTapeDriveOperation.run(request);
      }

    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Detach the Drive.
   *
   * @param request
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public void detach(
      final DetachTapeDriveRequest request) throws TapeDriveServiceException {
    try {

      // Follows the same split as attach: queued under the detach task name with callbacks on the
      // request, or run directly with any failure wrapped.
      if (request.isAsync()) {
        this.enqueue("services.tape.drive.detach.task.name", factory -> {
          try {
            detachTapeDriveOperation.run(request);
            request.success();
          } catch (Throwable t) {
            request.failure(t);
          }
        });

      } else {
        detachTapeDriveOperation.run(request);
      }

    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Re/discover the Drive.
   *
   * @param request
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public void discover(
      final DiscoverTapeDriveRequest request) throws TapeDriveServiceException {
    try {

      // This is the path reattachTapeDrives uses with async set, so its discoveries always take
      // the queued branch.
      if (request.isAsync()) {
        this.enqueue("services.tape.drive.discovery.task.name", factory -> {
          try {
            discoverTapeDriveOperation.run(request);
            request.success();
          } catch (Throwable t) {
            request.failure(t);
          }
        });

      } else {
        discoverTapeDriveOperation.run(request);
      }

    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Eject a medium from the drive.
   *
   * @param request
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public void eject(final EjectTapeCartridgeRequest request) throws TapeDriveServiceException {
    try {

      if (request.isAsync()) {
        // Eject, scan, erase and init queue their tasks under cartridge message keys while running
        // through this drive service.
        this.enqueue("services.tape.cartridge.eject.task.name", factory -> {
          try {
            ejectTapeCartridgeOperation.run(request);
            request.success();
          } catch (Throwable t) {
            request.failure(t);
          }
        });

      } else {
        ejectTapeCartridgeOperation.run(request);
      }

    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Re/discover all drives.
   *
   * @param request
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public void discoverAll(
      final DiscoverAllTapeDriveRequest request) throws TapeDriveServiceException {
    try {

      if (request.isAsync()) {
        // The discovery of all drives is queued as one task, not one task per drive.
        this.enqueue("services.tape.drive.discovery.all.task.name", factory -> {
          try {
            discoverAllTapeDriveOperation.run(request);
            request.success();
          } catch (Throwable t) {
            request.failure(t);
          }
        });

      } else {
        discoverAllTapeDriveOperation.run(request);
      }

    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Remove the Drive.
   *
   * @param request
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public void remove(
      final RemoveTapeDriveRequest request) throws TapeDriveServiceException {
    try {

      if (request.isAsync()) {
        // This request-based remove runs the full remove operation; the remove(TapeDrive) overload
        // further down only deletes the database record.
        this.enqueue("services.tape.drive.remove.task.name", factory -> {
          try {
            removeTapeDriveOperation.run(request);
            request.success();
          } catch (Throwable t) {
            request.failure(t);
          }
        });

      } else {
        removeTapeDriveOperation.run(request);
      }

    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Scan cartridge in the drive.
   *
   * @param request
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public void scan(
      final ScanTapeCartridgeRequest request) throws TapeDriveServiceException {
    try {

      if (request.isAsync()) {
        this.enqueue("services.tape.cartridge.scan.task.name", factory -> {
          try {
            scanTapeCartridgeOperation.run(request);
            request.success();
          } catch (Throwable t) {
            request.failure(t);
          }
        });

      } else {
        scanTapeCartridgeOperation.run(request);
      }

    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Erase cartridge in the drive.
   *
   * @param request
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public void erase(
      final EraseTapeCartridgeRequest request) throws TapeDriveServiceException {
    try {

      if (request.isAsync()) {
        // As with the other actions, an async caller learns the outcome of erase only through the
        // request's success or failure callback.
        this.enqueue("services.tape.cartridge.erase.task.name", factory -> {
          try {
            eraseTapeCartridgeOperation.run(request);
            request.success();
          } catch (Throwable t) {
            request.failure(t);
          }
        });

      } else {
        eraseTapeCartridgeOperation.run(request);
      }

    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Format cartridge in the drive.
   *
   * @param request
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public void init(
      final InitTapeCartridgeRequest request) throws TapeDriveServiceException {
    try {

      if (request.isAsync()) {
        this.enqueue("services.tape.cartridge.init.task.name", factory -> {
          try {
            initTapeCartridgeOperation.run(request);
            request.success();
          } catch (Throwable t) {
            request.failure(t);
          }
        });

      } else {
        initTapeCartridgeOperation.run(request);
      }

    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Get drive information.
   *
   * @param pluginService
   * @param tapeDrive
   *
   * @return
   *
   * @throws Throwable
   * @ergo.ignore.parameter (plugins)
   */
  public GetDriveInfoResponse getDriveInfo(
      final com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService, TapeDrive tapeDrive)
      throws Throwable {
    // The drive is replaced by the instance gr.reattach returns, and that instance is used for the
    // log prefix.
    tapeDrive = gr.reattach(tapeDrive);

    this.alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.get.info.request",
        new Object[]{StringUtils.toString(tapeDrive)});

    // Unlike the other methods, nothing is wrapped here: any Throwable from the plugin or the
    // logging goes straight to the caller, matching the throws Throwable clause.
    final GetDriveInfoResponse response = pluginService.getDriveInfo(new GetDriveInfoRequest());

    this.alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.get.info.response",
        new Object[]{StringUtils.toString(response)});

    return response;
  }

  // ------------------------------------------------------------------------------------------------------------------

  /**
   * After the TapeDrive is attached successfully, it should update its attributes and save it to DB.
   *
   * @ergo.ignore.parameter (return, model)
   *
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public TapeDrive updateAfterAttachSuccessfully(TapeDrive tapeDrive) throws TapeDriveServiceException {
    try {
      // Runs in its own new transaction (REQUIRES_NEW) when called through the Spring proxy, so
      // the update commits or rolls back apart from the caller's transaction; rollbackFor
      // Throwable rolls it back on any error.
      tapeDrive = gr.reattach(tapeDrive);

      // Pending edits are applied to the drive before the inherited updateAttachedTapeDevice
      // stores it and returns the result.
      tapeDrive.applyEditChanges();
      return updateAttachedTapeDevice(tapeDrive);

    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  // ------------------------------------------------------------------------------------------------------------------
  // Validations
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Checks if an TapeDrive may be removed from the system.
   * <p>
   * In case that it can't be removed, this method returns a response object which includes the objects, that are
   * preventing it from being removed.
   * </p>
   *
   * @see OperationCheckResponse
   * @ergo.ignore.parameter (model)
   */
  public OperationCheckResponse canRemove(TapeDrive tapeDrive) throws TapeDriveServiceException {
    try {
      // Dependent jobs of every type are requested (FILTER_TYPE.ALL), but only the blocking ones
      // decide the answer.
      GetDependentJobsResponse response = this.jobService
          .getDependentJobs(GetDependentJobsRequest.create(tapeDrive, Job.FILTER_TYPE.ALL));

      // The blocking jobs are handed back and the flag is true only when that list is empty; e.g.
      // two blocking jobs give a response listing both with false.
      return new OperationCheckResponse(response.getBlockingJobs(), null, response.getBlockingJobs().isEmpty());
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  // ------------------------------------------------------------------------------------------------------------------
  // Basic CRUD
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Delete TapeDrive from the DB. Do not use this as 'remove' - it only removes the object from the DB.
   *
   * @ergo.ignore.parameter (model)
   * @see #remove(RemoveTapeDriveRequest)
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public void remove(@NN TapeDrive tapeDrive) throws TapeDriveServiceException {
    try {
      // Like the other transactional helpers, this runs in a new transaction and works on the
      // instance gr.reattach returns.
      tapeDrive = gr.reattach(tapeDrive);

      // Cartridges linked to the drive are updated as for a detached or removed device before the
      // drive itself is removed.
      tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(tapeDrive);

      // Reattached again after the cartridge update, so the removal uses the instance returned
      // after that call rather than the one held before it.
      tapeDrive = gr.reattach(tapeDrive);
      gr.remove(tapeDrive);
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Sets the state of an TapeDrive.
   *
   * @param tapeDrive
   * @param state
   *
   * @return
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public TapeDrive setState(TapeDrive tapeDrive, Stateful.STATE state) throws TapeDriveServiceException {
    try {
      tapeDrive = gr.reattach(tapeDrive);

      // Every state change resets status to NONE and progress to 0, whatever the new state.
      tapeDrive.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
      // Only a state whose isOk is true clears the alert and resets the change status; any other
      // state keeps both as they were.
      if (state.isOk()) {
        tapeDrive.getStateInfo().setAlert(null);
        tapeDrive.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
      }

      // The whole drive is saved and flushed before the log line, so the change is logged only
      // after the flush succeeded.
      gr.saveAndFlush(tapeDrive);
      // Picks state.change3 for OK states and state.change2 otherwise, both with the new state as
      // the message argument.
      this.alerter.l7info(Options.prefixedBy(tapeDrive), state.isOk() ?
              "services.tape.drive.state.change3" : "services.tape.drive.state.change2",
          new Object[]{state});
      return tapeDrive;
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * @param tapeDrive
   * @param status
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public void setStatus(TapeDrive tapeDrive, StateInfo.STATUS status) throws TapeDriveServiceException {
    try {
      tapeDrive = gr.reattach(tapeDrive);

      // Writing only on change means a repeated call with the same status causes no save and no
      // log entry; e.g. UPDATING to UPDATING does nothing.
      if (tapeDrive.getStateInfo().getStatus() != status) {
        tapeDrive.getStateInfo().setStatus(status);
        // Only the state info object is saved and flushed here, not the whole drive.
        gr.saveAndFlush(tapeDrive.getStateInfo());
        this.alerter.l7info(Options.prefixedBy(tapeDrive), "services.tape.drive.status.change", new Object[]{status});
      }
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * @param tapeDrive
   * @param isAttached
   * @param detachReason
   *
   * @throws TapeDriveServiceException
   * @see com.company.product.services.tape.device.drive.core.call.AttachTapeDriveRequest
   * @see com.company.product.services.tape.device.drive.core.call.DetachTapeDriveRequest
   * @ergo.ignore.parameter (model)
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public void setAttached(TapeDrive tapeDrive, boolean isAttached, final StateInfo.DETACH_REASON detachReason) throws TapeDriveServiceException {
    try {
      tapeDrive = gr.reattach(tapeDrive);

      // The attachment flag and detach reason are always set together, so an attach call also
      // overwrites the stored reason with the one passed in.
      tapeDrive.getStateInfo().setAttached(isAttached).setDetachReason(detachReason);
      // Uses save without an explicit flush, unlike setState and setStatus.
      gr.save(tapeDrive.getStateInfo());
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  // ------------------------------------------------------------------------------------------------------------------
  // Utility Methods
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Checks if an TapeDrive is duplicated in terms of certain unique values which can't be duplicated throughout
   * other objects (of the same object type).
   *
   * @param tapeDrive
   *
   * @return
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  public boolean isDuplicated(TapeDrive tapeDrive) throws TapeDriveServiceException {
    try {
      // taken values:
      // - assigned transporter
      // - uuid
      // - path

      final List<TapeDrive> found = gr.getMultipleByAttribute(TapeDrive.class, null, new Object[]{
          "assignedTransporter", tapeDrive.getAssignedTransporterDesired(),
          "uuid", tapeDrive.getUuidDesired(),
          "path", tapeDrive.getPathDesired()
      });

      // The lookup uses the desired transporter, uuid and path, so pending edits are compared with
      // stored drives; a null or empty result means no conflict.
      if (null == found || found.isEmpty()) {
        return false;

      } else {

        // if there is at least one other than the given TapeDrive, we have a collision
        int i = 0;
        // The drive being checked may be among the results and is skipped by id; the first drive
        // with another id counts and ends the loop. E.g. results [self] give i = 0 and false,
        // while [self, other] give i = 1 and true.
        for (TapeDrive td : found) {
          if (!td.getId().equals(tapeDrive.getId())) {
            i++;
            if (i > 0) {
              break;
            }
          }
        }

        return i > 0;
      }
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Gets all tape drives where the given TransporterHost is assigned.
   *
   * @param th
   *
   * @ergo.ignore.parameter (model)
   */
  public List<TapeDrive> getByAssignedTransporter(final TransporterHost th) throws TapeDriveServiceException {
    try {
      // Matches drives whose assignedTransporter equals the given host, with no extra restriction.
      return this.gr.getMultipleByAttribute(TapeDrive.class, null, new Object[]{
          "assignedTransporter", th
      });
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Gets drive which has the given cartridge assigned.
   *
   * @param cartridge
   *
   * @ergo.ignore.parameter (model)
   */
  public TapeDrive getByAssignedCartridge(final TapeCartridge cartridge) throws TapeDriveServiceException {
    try {
      // The cartridges association is joined under the alias cartridges so the filter can use
      // cartridges.id, and a single drive is requested for the cartridge.
      return this.gr.getSingleByAttribute(TapeDrive.class, Restriction.withAlias("cartridges"), new Object[]{
          "cartridges.id", cartridge.getId()
      });
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Gets all tape drives where the given TapeLocation is assigned.
   *
   * @param tapeLocation
   *
   * @ergo.ignore.parameter (model)
   */
  public List<TapeDrive> getByLocation(final TapeLocation tapeLocation) throws TapeDriveServiceException {
    try {
      // Matches drives by their location attribute.
      return this.gr.getMultipleByAttribute(TapeDrive.class, null, new Object[]{
          "location", tapeLocation
      });
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  /**
   * Gets all tape drives where the given TapeMediaPool is assigned.
   *
   * @param tapeMediaPool
   *
   * @ergo.ignore.parameter (model)
   */
  public List<TapeDrive> getByMediaPool(final TapeMediaPool tapeMediaPool) throws TapeDriveServiceException {
    try {
      // Matches on defaultMediaPool, so a drive is found only by the pool set as its default.
      return this.gr.getMultipleByAttribute(TapeDrive.class, null, new Object[]{
          "defaultMediaPool", tapeMediaPool
      });
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  // ------------------------------------------------------------------------------------------------------------------
  // JPA-related
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Removes all cartridges assigned to TapeDrive on addition failed.
   *
   * @throws TapeDriveServiceException
   * @ergo.ignore.parameter (model)
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public void removeCartridgesOnAddingFailed(TapeDrive tapeDrive) throws TapeDriveServiceException {
    // Delegates to the inherited removeCartridges in a new transaction, so this cleanup can commit
    // even when the caller's transaction rolls back after a failed add.
    try {
      // remove cartridges of the drive
      removeCartridges(tapeDrive);
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  // ==================================================================================================================

  /**
   * Tries to exclusively lock the device for the given owner.
   *
   * @return
   *
   * @throws TapeDriveServiceException
   */
  public LockContainer lockExclusive(final TapeDrive tapeDrive, final LockOwner lockOwner,
                                     final LockingConstants.LOCK_REASON lockReason) throws TapeDriveServiceException {
    try {
      // Delegates to the inherited lockExclusiveDevice and returns its LockContainer unchanged;
      // any failure is wrapped.
      return lockExclusiveDevice(tapeDrive, lockOwner, lockReason);
    } catch (Throwable t) {
      throw new TapeDriveServiceException(t);
    }
  }

  // ==================================================================================================================

  /**
   * Creates lock owner object for tape drive.
   *
   * @param actionName
   *
   * @return
   */
  public LockOwner toLockOwner(final String actionName) {
    // The owner name is the localized lock.owner.base text with the action name filled in, so each
    // drive lock owner is named after the action that takes it.
    return LockOwner.create(
        Lang.get("services.tape.drive.lock.owner.base", new Object[]{actionName}));
  }

}
