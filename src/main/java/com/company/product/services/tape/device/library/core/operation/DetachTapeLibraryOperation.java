/*
 * Holds an exclusive lock on the library and registers a uniquely keyed progress operation for the
 * whole detach, so competing exclusive work is refused. Only a library whose attached flag is TRUE
 * is released through the inherited detach helper. If that fails, its cartridges are updated as
 * detached and the method carries on. The library is then marked not attached and its state is
 * reset to OK. The finally block unregisters the operation and releases the locks, either of which
 * may still be null.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.DetachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

/**
 * Detaches a tape library: releases it on the transporter and takes its cartridges offline. The
 * library is recorded as detached with the request's reason even when the transporter cannot be
 * reached; that failure is raised as an alarm.
 */
@Component("DetachTapeLibraryOperation")
public class DetachTapeLibraryOperation extends AbstractTapeLibraryOperation {

	public void run(DetachTapeLibraryRequest request) throws Throwable {
		TapeLibrary library = gr.reattach(request.getTapeLibrary());
		// These start as null outside the try, so the finally block can release whatever was
		// obtained before a failure.
		LockContainer locks = null;
		Operation operation = null;
		try {
			alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.starts", request.getInitiator(), request.getDetachReason());
			locks = tapeLibraryOperationService.lockExclusive(library,
					tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.detach.lock.owner")),
					LockingConstants.LOCK_REASON.DETACH_TAPE_DEVICE);
			// A null or ungranted lock means another operation holds the library; nothing has been
			// changed yet.
			if (locks == null || !locks.granted()) {
				throw new TapeLibraryServiceException(Lang.get("services.tape.device.is.busy", library.getName()));
			}
			operation = new Operation(Lang.get("services.tape.library.detach.operation", library.getName()), getProgressListener());
			operationService.registerUnique(InventoryTypeService.toVid(library), operation);
			// The library is reattached after the lock is taken, so the attached flag read next
			// reflects its state at lock time.
			library = gr.reattach(library);
			if (Boolean.TRUE.equals(library.getStateInfo().getAttached())) {
				try {
					detachTapeLibrary(library, operation.getProgressListener());
				} catch (Throwable t) {
					alerter.l7warn(Options.prefixedBy(library), "services.tape.library.detach.failed", Utils.getDescription(t));
					createAlarmDetach(library, t, request.isSilent());
					tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(library);
				}
			}
			// Example: a request without a reason is recorded with reason USER.
			StateInfo.DETACH_REASON reason = request.getDetachReason() == null ? StateInfo.DETACH_REASON.USER : request.getDetachReason();
			tapeLibraryService.setAttached(library, false, reason);
			tapeLibraryService.setState(library, Stateful.STATE.OK);
			alerter.l7info(Options.prefixedBy(library), "services.tape.library.detach.finished", reason);
		} finally {
			operationService.unregister(operation);
			lockService.unlock(locks);
		}
	}
}
