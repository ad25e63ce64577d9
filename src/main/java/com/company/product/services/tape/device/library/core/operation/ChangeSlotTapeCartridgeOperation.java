/*
 * Moves a cartridge from its library slot to an empty target slot by delegating to the inherited
 * load and unload operations. The cartridge is first loaded into an empty drive that no one holds
 * an exclusive lock on, then unloaded from that drive into the target slot. Unless the request
 * skips locking, an exclusive lock on the target slot is held until the load is done and is
 * released just before the unload. The request's error action, job and skip-locking flag are
 * passed to both steps. After the unload, a moved event and an info log are written.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeMovedEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.ChangeSlotTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDrivesBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Moves a cartridge of a library from its slot into another slot. The changer of the plugin moves
 * cartridges between slots and drives, so the cartridge passes through a free drive: loaded into
 * it, then unloaded into the target slot.
 */
@Component("LibraryChangeSlotTapeCartridgeOperation")
public class ChangeSlotTapeCartridgeOperation extends AbstractMoveTapeCartridgeOperation {

	/**
	 * Preconditions: the cartridge must be in a slot of a library, and the target slot must exist
	 * and be empty. Otherwise a service exception with a localized message is thrown before any
	 * lock is taken.
	 */
	public void run(ChangeSlotTapeCartridgeRequest request) throws Throwable {
		TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
		TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
		TapeLibrarySlot fromSlot = tapeLibraryService.getSlotByInsertedCartridge(cartridge);
		TapeLibrarySlot toSlot = gr.reattach(request.getToSlot());
		if (library == null || fromSlot == null) {
			throw new TapeLibraryServiceException(Lang.get("services.tape.cartridge.change.slot.not.in.slot", cartridge.getName()));
		}
		if (toSlot == null || toSlot.getInsertedCartridge() != null) {
			throw new TapeLibraryServiceException(Lang.get("services.tape.cartridge.change.slot.target.busy", cartridge.getName()));
		}
		alerter.l7info(Options.prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.cartridge.change.slot.starts", request.getInitiator());
		LockContainer locks = null;
		try {
			if (!request.isSkipLocking()) {
				locks = tapeLibraryOperationService.lockExclusiveContainer(toSlot,
						tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.change.slot.lock.owner")),
						LockingConstants.LOCK_REASON.CHANGE_SLOT_TAPE_CARTRIDGE);
				// A null or ungranted lock container stops the move with the library-busy message;
				// the finally block then releases whatever was returned.
				if (locks == null || !locks.granted()) {
					throw new TapeLibraryServiceException(Lang.get("services.tape.device.is.busy", library.getName()));
				}
			}
			// The drive is chosen only after the slot is locked. If no drive is free,
			// TapeLibraryDrivesBusyException propagates and the finally block releases the slot
			// lock.
			TapeLibraryDrive drive = findFreeDrive(library);
			// Without an action in the request, MOVE is used for both the load and the unload.
			ErrorInfoRequest.ACTION action = request.getErrorAction() == null ? ErrorInfoRequest.ACTION.MOVE : request.getErrorAction();
			LoadTapeCartridgeRequest loadRequest = LoadTapeCartridgeRequest.createRequestForOperation(cartridge, drive.getIndex(), action);
			loadRequest.setSkipLocking(request.isSkipLocking());
			loadRequest.setJob(request.getJob());
			loadTapeCartridgeOperation.run(loadRequest);

			// the unload locks the target slot itself: the reservation held so far is given up for it
			lockService.unlock(locks);
			// The variable is cleared so the finally block does not release the already released
			// reservation a second time.
			locks = null;
			UnloadTapeCartridgeRequest unloadRequest = UnloadTapeCartridgeRequest.createRequestForOperation(
					gr.reattach(cartridge), toSlot, action);
			unloadRequest.setSkipLocking(request.isSkipLocking());
			unloadRequest.setJob(request.getJob());
			unloadTapeCartridgeOperation.run(unloadRequest);

			cartridge = gr.reattach(cartridge);
			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeCartridgeMovedEvent(cartridge,
					userName(), false, toSlot.getName()));
			// The same prefix as the start message, so both log lines can be matched by library,
			// slots and cartridge.
			alerter.l7info(Options.prefixedBy(library, fromSlot, toSlot, cartridge), "services.tape.cartridge.change.slot.finished");
		} finally {
			// This releases the slot lock on any failure before the unload. On the success path,
			// locks is already null here.
			lockService.unlock(locks);
		}
	}

	/**
	 * Any Throwable from the lookup, such as no logged-in user, yields the localized system user
	 * name, so the moved event is still raised.
	 */
	private String userName() {
		try {
			return authenticationService.getLoggedUser().getName();
		} catch (Throwable t) {
			return Lang.get("services.tape.system.user");
		}
	}

	/**
	 * Returns the first empty drive, in the order getEmptyDrives gives them, that has no exclusive
	 * lock; only an exclusive lock rules a drive out.
	 */
	private TapeLibraryDrive findFreeDrive(TapeLibrary library) throws Throwable {
		List<TapeLibraryDrive> drives = tapeLibraryService.getEmptyDrives(library);
		for (TapeLibraryDrive drive : drives) {
			if (!lockService.isLockedExclusive(drive)) {
				return drive;
			}
		}
		// This is also reached when the library has no empty drive, since the loop then never
		// runs.
		throw new TapeLibraryDrivesBusyException(Lang.get("services.tape.library.no.free.drive", library.getName()));
	}
}
