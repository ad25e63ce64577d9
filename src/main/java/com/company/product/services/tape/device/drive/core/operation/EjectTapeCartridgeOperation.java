/*
 * Ejects the cartridge of a standalone drive by marking it offline at the drive's default offline
 * location. The drive and the cartridge are taken from the request, each found from the other when
 * missing, and the run is refused before any lock when either stays null. The lock is taken unless
 * the request skips locking, and it is released in the finally.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.EjectTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;

import org.springframework.stereotype.Component;

/**
 * Ejects the cartridge of a standalone drive: the drive's plugin service has no unload command, so
 * the cartridge is handed out to the operator - it leaves the drive in the inventory and is kept
 * offline at the drive's default offline location.
 */
@Component
public class EjectTapeCartridgeOperation extends AbstractTapeDriveOperation {

	public void run(EjectTapeCartridgeRequest request) throws Throwable {
		TapeDrive drive = gr.reattach(request.getTapeDrive());
		TapeCartridge cartridge = request.getTapeCartridge() != null ? gr.reattach(request.getTapeCartridge())
				: tapeCartridgeService.getInsertedCartridgeInDrive(drive);
		// A request naming only a cartridge finds its drive through that cartridge's assignment;
		// without a cartridge in the request, the one inserted in the drive was used above.
		if (drive == null && cartridge != null) {
			drive = tapeDriveService.getByAssignedCartridge(cartridge);
		}
		if (drive == null || cartridge == null) {
			throw new TapeDriveServiceException(Lang.get("services.tape.drive.eject.nothing"));
		}
		// With skipLocking the container is null, so the busy check below passes and the finally
		// passes null to unlock.
		LockContainer locks = request.isSkipLocking() ? null
				: tapeDriveService.lockExclusive(drive, tapeDriveService.toLockOwner(Lang.get("services.tape.drive.eject.lock.owner")),
						LockingConstants.LOCK_REASON.UNLOAD_TAPE_CARTRIDGE);
		try {
			if (locks != null && !locks.granted()) {
				throw new TapeDriveServiceException(Lang.get("services.tape.device.is.busy", drive.getName()));
			}
			alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.drive.eject.starts", cartridge.toShortString());
			tapeCartridgeService.markCartridgeAsOffline(cartridge, drive.getDefaultOfflineLocation());
			alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.drive.eject.finished", cartridge.toShortString());
		} finally {
			lockService.unlock(locks);
		}
	}
}
