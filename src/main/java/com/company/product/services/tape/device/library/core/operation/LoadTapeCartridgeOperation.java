/*
 * Moves a tape cartridge from the library slot that holds it into a drive chosen by index, using
 * the library's plugin service. run first resolves the library, slot and drive. It then reuses or
 * registers an activity operation keyed by the cartridge's inventory id, takes locks and marks the
 * cartridge MOVING. Next it issues the plugin load inside the inherited move helper and records
 * the load in the cartridge service. Failures are logged, turned into alert and alarm text and
 * rethrown as TapeLibraryMoveCartridgeException. The finally block unregisters only an operation
 * this call created and releases whatever locks were taken.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeRequest;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@SuppressWarnings("Duplicates")
@Component("LibraryLoadTapeCartridgeOperation")
public class LoadTapeCartridgeOperation extends AbstractMoveTapeCartridgeOperation {

    /**
     * Request flags set the locking mode (skipLocking), decide whether a failure raises a
     * cartridge alarm (silent) and choose the error action that labels the outcome. moveIssued is
     * written back on the request, so the caller can tell afterwards whether the plugin load was
     * attempted.
     */
    public void run(LoadTapeCartridgeRequest request)
            throws TapeLibraryMoveCartridgeException, TapeCartridgeServiceException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();

        TapeCartridge cartridge = null;
        TapeLibrary library = null;
        TapeLibrarySlot fromSlot = null;
        TapeLibraryDrive toDrive = null;
        final String operationUuid = UUID.randomUUID().toString();

        TapeActivityOperation operation = null;
        boolean hasOperationAlready = false;
        LockContainer locks = null;

        try {
            // All lookups start from the reattached cartridge. If any of them throws, the catch
            // still runs with the fields that were not yet resolved left null, and those nulls go
            // into Options.prefixedBy.
            cartridge = gr.reattach(request.getTapeCartridge());

            // validate
            library = tapeLibraryService.getByAssignedCartridge(cartridge);
            fromSlot = tapeLibraryService.getSlotByInsertedCartridge(cartridge);
            toDrive = tapeLibraryService.getDriveByIndex(
                    library, request.getToDriveIndex(), request.isDesiredValue());

            String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);

            alerter.l7info(
                    Options.prefixedBy(library, fromSlot, toDrive, cartridge),
                    "services.tape.cartridge.load.starts",
                    request.getInitiator());
            if (isStopped(request.getStopListener())) {
                alerter.l7info(
                        Options.prefixedBy(library, fromSlot, toDrive, cartridge),
                        "services.tape.cartridge.load.stopped",
                        getStoppedReason(request.getStopListener()));
            }

            String cartridgeVid = InventoryTypeService.toVid(cartridge);
            // An operation already registered under the cartridge's inventory id is reused instead
            // of creating a new one. ScanTapeCartridgeOperation registers its scan under that same
            // id before it calls this, so a nested load adds its move properties to the scan's
            // operation.
            operation = operationService.getUnique(cartridgeVid);
            hasOperationAlready = (operation != null);
            if (!hasOperationAlready) {
                operation = new TapeActivityOperation(
                        operationUuid,
                        Lang.get("services.tape.cartridge.load.operation", cartridgeName),
                        cartridge,
                        TapeActivityOperation.TYPE.MOVE,
                        null);
                // Registration happens only when none existed, and hasOperationAlready records
                // this for the finally block.
                operationService.registerUnique(cartridgeVid, operation);

                if (isStopped(request.getStopListener())) {
                    alerter.l7info(
                            Options.prefixedBy(library, fromSlot, toDrive, cartridge),
                            "services.tape.cartridge.load.stopped",
                            getStoppedReason(request.getStopListener()));
                }
            }

            LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(
                    Lang.get("services.tape.cartridge.load.lock.owner"));
            LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.LOAD_TAPE_CARTRIDGE;
            // Without skipLocking, the slot, the drive and related resources are found and locked
            // for the move. With skipLocking, only the library's changer is locked exclusively, so
            // the move through the changer is still serialized.
            if (!request.isSkipLocking()) {
                locks = tapeLibraryOperationService.findAndLockResourcesMoving(
                    library, fromSlot, toDrive, lockOwner, lockReason, false);
            } else {
                TapeLibraryChanger changer = tapeLibraryService.getChanger(library);
                locks = tapeLibraryOperationService.lockExclusiveChanger(
                        changer, lockOwner, lockReason, null);
            }

            if (isStopped(request.getStopListener())) {
                alerter.l7info(
                        Options.prefixedBy(library, fromSlot, toDrive, cartridge),
                        "services.tape.cartridge.load.stopped",
                        getStoppedReason(request.getStopListener()));
            }

            // The cartridge is reattached once more after the locks are held, and the property and
            // status updates below start from that copy.
            cartridge = gr.reattach(request.getTapeCartridge());
            // Source and target ids are stored on the operation, which may belong to an outer
            // caller such as the scan.
            operation.addProperty(
                    "moveFromVid", InventoryTypeService.toVid(fromSlot));
            operation.addProperty(
                    "moveToVid", InventoryTypeService.toVid(toDrive));
            cartridge = tapeCartridgeService.updateStatus(
                    cartridge,
                    TapeCartridge.TAPE_CARTRIDGE_STATUS.MOVING);

            LoadCartridgeRequest loadCartridgeRequest = new LoadCartridgeRequest(
                    tapeLibraryPluginService.getPluginTapeLibrarySlot(fromSlot),
                    tapeLibraryPluginService.getPluginTapeDriveIdentifier(toDrive));

            alerter.l7info(
                    Options.prefixedBy(library, fromSlot, toDrive, cartridge),
                    "services.tape.cartridge.load.requests");
            final TapeLibraryService pluginService =
                    tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
            move(
                    Lang.get("services.tape.cartridge.move.load"),
                    library,
                    fromSlot,
                    toDrive,
                    cartridge,
                    request,
                    () -> {
                        // moveIssued is set before the plugin call, so it stays true even when
                        // loadCartridge throws. The scan operation reads it in its finally block
                        // to decide whether to send the cartridge back.
                        request.setMoveIssued(true);
                        pluginService.loadCartridge(loadCartridgeRequest);
                    });
            // The last argument is true when no error action was given or the action is MOVE. A
            // scan's nested load passes SCAN, so it gets false here.
            cartridge = tapeCartridgeService.loadCartridge(
                    cartridge,
                    fromSlot,
                    toDrive,
                    request.getErrorAction() == null ||
                            ErrorInfoRequest.ACTION.MOVE == request.getErrorAction());

            alerter.l7info(
                    Options.prefixedBy(library, fromSlot, toDrive, cartridge),
                    "services.tape.cartridge.load.finished",
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds());
        } catch (Throwable t) {
            alerter.l7error(
                    Options.prefixedBy(library, fromSlot, toDrive, cartridge),
                    "services.tape.cartridge.load.failed",
                    Utils.getDescription(t));
            alerter.error(t);

            // The discovery actions CREATE, ATTACH and REFRESH are reported as MOVE, the same as a
            // missing action. Any other action, for example SCAN, goes to getErrorInfo unchanged.
            boolean isDiscovering =
                    ErrorInfoRequest.ACTION.CREATE == request.getErrorAction() ||
                            ErrorInfoRequest.ACTION.ATTACH == request.getErrorAction() ||
                            ErrorInfoRequest.ACTION.REFRESH == request.getErrorAction();
            // The cartridge state is updated for the failed move first, and that updated cartridge
            // is passed to getErrorInfo.
            cartridge =
                    tapeCartridgeService.updateOnFailedMove(cartridge);
            ErrorInfoResponse response =
                    getErrorInfo(
                            t,
                            request.getJob(),
                            library,
                            fromSlot,
                            toDrive,
                            cartridge,
                            (request.getErrorAction() == null || isDiscovering) ?
                                    ErrorInfoRequest.ACTION.MOVE : request.getErrorAction());

            // Silent requests still log and rethrow, but they raise no cartridge alarm.
            if (!request.isSilent()) {
                createCartridgeAlarm(
                        TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR,
                        response.getAlarm(),
                        getAlarmSource(request.getJob()));
            }

            // The alert and alarm texts travel with the exception. ScanTapeCartridgeOperation
            // skips its own alarm for this exception type.
            throw new TapeLibraryMoveCartridgeException(t, response.getAlert(), response.getAlarm());
        } finally {
            // An operation found through getUnique belongs to the outer caller and stays
            // registered; only one created by this call is removed. Locks from either locking
            // branch are released here on every exit path.
            if (!hasOperationAlready) {
                operationService.unregister(operation);
            }
            lockService.unlock(locks);
        }
    }
}
