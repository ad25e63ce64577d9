/*
 * Runs a drive cleaning as two nested operations. It checks the cartridge and resolves its
 * library, home slot and target drive, then marks the cartridge CLEANING. It then calls the
 * inherited load operation and afterwards the unload operation, and always resets the status to
 * ONLINE at the end.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.CleanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.logging.Options;

import org.springframework.stereotype.Component;

/**
 * Cleans a drive of a library: loads the cleaning cartridge into the drive, which runs its
 * cleaning cycle on load, and puts the cartridge back into the slot it came from.
 */
@Component("LibraryCleanTapeCartridgeOperation")
public class CleanTapeCartridgeOperation extends AbstractMoveTapeCartridgeOperation {

	/**
	 * Precondition: the request names a cleaning cartridge that sits in a slot of a library that
	 * has a drive at the requested index. If any piece is missing, the method aborts before any
	 * status is changed.
	 */
	public void run(CleanTapeCartridgeRequest request) throws Throwable {
		TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
		// A null reattach result is reported with an empty name, so the message can still be
		// built.
		if (cartridge == null || !cartridge.isCleaningCartridge()) {
			throw new TapeLibraryServiceException(Lang.get("services.tape.cartridge.clean.not.cleaning.cartridge",
					cartridge == null ? "" : cartridge.getName()));
		}
		TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
		// The slot is captured now, before the load empties it, because the unload afterwards
		// returns the cartridge to exactly this slot.
		TapeLibrarySlot fromSlot = tapeLibraryService.getSlotByInsertedCartridge(cartridge);
		// The drive lookup is skipped when no library was found, so it is never called with a null
		// library.
		TapeLibraryDrive drive = library == null ? null : tapeLibraryService.getDriveByIndex(library, request.getDriveIndex());
		if (library == null || fromSlot == null || drive == null) {
			throw new TapeLibraryServiceException(Lang.get("services.tape.cartridge.clean.not.possible", cartridge.getName()));
		}
		alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.clean.starts", request.getInitiator());
		// This is set outside the try, so if marking fails nothing has been moved and the reset in
		// the finally block does not run.
		cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.CLEANING);
		try {
			LoadTapeCartridgeRequest loadRequest = LoadTapeCartridgeRequest.createRequestForOperation(cartridge, drive.getIndex(),
					ErrorInfoRequest.ACTION.ClEAN);
			// The locking choice and the job are passed down, so the nested load and unload lock
			// and report errors in the same context as the caller.
			loadRequest.setSkipLocking(request.isSkipLocking());
			loadRequest.setJob(request.getJob());
			loadTapeCartridgeOperation.run(loadRequest);

			// The cartridge is reattached again after the load, so the unload starts from its
			// current persisted state rather than the copy held here.
			UnloadTapeCartridgeRequest unloadRequest = UnloadTapeCartridgeRequest.createRequestForOperation(
					gr.reattach(cartridge), fromSlot, ErrorInfoRequest.ACTION.ClEAN);
			unloadRequest.setSkipLocking(request.isSkipLocking());
			unloadRequest.setJob(request.getJob());
			unloadTapeCartridgeOperation.run(unloadRequest);
			alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.clean.finished");
		} finally {
			// This also runs on failure, so a cartridge whose load or unload threw is not left in
			// CLEANING; the original exception still propagates.
			tapeCartridgeService.updateStatus(gr.reattach(cartridge), TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
		}
	}
}
