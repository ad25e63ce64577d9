/*
 * Runs one drive-to-slot move. It resolves the cartridge's library and drive, picks a target slot
 * and takes locks. It then hands the physical unload to the library's plugin service inside the
 * inherited move helper, and records the new position through the cartridge service. All locals
 * start as null outside the try, so the catch can report whatever was resolved and the finally
 * block can release any locks obtained. Every failure, including a cartridge not in a drive or no
 * free slot, leaves through the catch as a TapeLibraryMoveCartridgeException.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDriveEmptyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotsBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Moves a cartridge from the library drive it is in back into a slot: the slot asked for, else the
 * slot it came from when that is free, else the first free slot. A failure marks the cartridge,
 * raises its alarm (unless silent) and is rethrown as a failed move.
 */
@Component("LibraryUnloadTapeCartridgeOperation")
public class UnloadTapeCartridgeOperation extends AbstractMoveTapeCartridgeOperation {

	public void run(UnloadTapeCartridgeRequest request) throws TapeLibraryMoveCartridgeException {
		TapeCartridge cartridge = null;
		TapeLibrary library = null;
		TapeLibraryDrive fromDrive = null;
		TapeLibrarySlot toSlot = null;
		LockContainer locks = null;
		try {
			cartridge = gr.reattach(request.getTapeCartridge());
			library = tapeLibraryService.getByAssignedCartridge(cartridge);
			fromDrive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
			// Library and drive are both derived from the cartridge; if either is missing, the
			// cartridge is not in a library drive.
			if (library == null || fromDrive == null) {
				throw new TapeLibraryDriveEmptyException(Lang.get("services.tape.cartridge.unload.not.in.drive", cartridge.getName()));
			}
			// The slot is chosen before locking, so it is among the resources locked below.
			toSlot = selectTargetSlot(library, cartridge, request);
			alerter.l7info(Options.prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.unload.starts", request.getInitiator());

			LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.unload.lock.owner"));
			LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.UNLOAD_TAPE_CARTRIDGE;
			// Normally the drive, the slot and related resources are locked; with skipLocking set,
			// only the changer is locked exclusively.
			if (!request.isSkipLocking()) {
				locks = tapeLibraryOperationService.findAndLockResourcesMoving(library, fromDrive, toSlot, lockOwner, lockReason, false);
			} else {
				TapeLibraryChanger changer = tapeLibraryService.getChanger(library);
				locks = tapeLibraryOperationService.lockExclusiveChanger(changer, lockOwner, lockReason, null);
			}

			// Both values are captured by the lambda, which throws when assertResponseOk rejects
			// the plugin's response, and move receives that exception.
			final TapeLibraryService pluginService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
			final UnloadCartridgeRequest unloadRequest = new UnloadCartridgeRequest(
					tapeLibraryPluginService.getPluginTapeDriveIdentifier(fromDrive),
					tapeLibraryPluginService.getPluginTapeLibrarySlot(toSlot));
			move(Lang.get("services.tape.cartridge.move.unload"), library, fromDrive, toSlot, cartridge, request,
					() -> tapeLibraryExceptionProcessingService.assertResponseOk(pluginService.unloadCartridge(unloadRequest)));

			// The recorded position is updated only after the move returned without error.
			cartridge = tapeCartridgeService.unloadCartridge(cartridge, fromDrive, toSlot);
			alerter.l7info(Options.prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.unload.finished");
		} catch (Throwable t) {
			alerter.l7error(Options.prefixedBy(library, fromDrive, toSlot, cartridge), "services.tape.cartridge.unload.failed",
					Utils.getDescription(t));
			alerter.error(t);
			// Building the failure is itself guarded. If marking the cartridge or fetching error
			// info throws, an exception with the original cause and its description is thrown
			// instead, so callers always get this type.
			TapeLibraryMoveCartridgeException failure;
			try {
				if (cartridge != null) {
					cartridge = tapeCartridgeService.updateOnFailedMove(cartridge);
				}
				// Without a library there is nothing to look up error info for. The error action
				// defaults to MOVE, while callers such as the cleaning operation pass their own.
				ErrorInfoResponse response = library == null ? null
						: getErrorInfo(t, request.getJob(), library, fromDrive, toSlot, cartridge,
								request.getErrorAction() == null ? ErrorInfoRequest.ACTION.MOVE : request.getErrorAction());
				// A silent request still has the cartridge marked and gets the alert text; only
				// the alarm is not raised.
				if (response != null && !request.isSilent()) {
					createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR, response.getAlarm(), getAlarmSource(request.getJob()));
				}
				failure = new TapeLibraryMoveCartridgeException(t, response == null ? Utils.getDescription(t) : response.getAlert(),
						response == null ? null : response.getAlarm());
			} catch (Throwable t2) {
				alerter.error(t2);
				failure = new TapeLibraryMoveCartridgeException(t, Utils.getDescription(t), null);
			}
			throw failure;
		} finally {
			// This runs for success and failure alike; locks is still null when the failure came
			// before locking.
			lockService.unlock(locks);
		}
	}

	/**
	 * The slot asked for; else the slot the cartridge came from when it is free; else the first
	 * free slot nobody holds.
	 */
	private TapeLibrarySlot selectTargetSlot(TapeLibrary library, TapeCartridge cartridge, UnloadTapeCartridgeRequest request)
			throws Throwable {
		// An explicit slot is returned as given, with none of the checks applied to the other
		// candidates.
		if (request.getToSlot() != null) {
			return gr.reattach(request.getToSlot());
		}
		// The previous container is reused only when its vid denotes a slot that is empty, belongs
		// to this library (compared by id) and is not exclusively locked.
		String previousVid = cartridge.getPreviousContainerVid();
		if (previousVid != null) {
			TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(previousVid);
			if (typeInfo != null && TapeLibrarySlot.class.isAssignableFrom(typeInfo.getClazz())) {
				TapeLibrarySlot previous = InventoryUtils.get(gr, previousVid);
				if (previous != null && previous.getInsertedCartridge() == null && previous.getLibrary() != null
						&& library.getId().equals(previous.getLibrary().getId()) && !lockService.isLockedExclusive(previous)) {
					return previous;
				}
			}
		}
		// Only NORMAL_SLOT entries qualify, and the first one in the returned order is taken. When
		// none is left, the exception ends the unload through the catch in run.
		List<TapeLibrarySlot> emptySlots = tapeLibraryService.getEmptySlots(library, request.isDesiredValue());
		for (TapeLibrarySlot slot : emptySlots) {
			if (TapeLibrarySlot.TYPE.NORMAL_SLOT == slot.getType() && !lockService.isLockedExclusive(slot)) {
				return slot;
			}
		}
		throw new TapeLibrarySlotsBusyException(Lang.get("services.tape.library.no.free.slot", library.getName()));
	}
}
