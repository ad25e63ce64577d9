/*
 * Reattaches the drive, returns quietly when it no longer exists, and refuses removal when
 * canRemove reports that it cannot proceed. An attached drive is first detached through the
 * inherited detachTapeDrive. A failure there is only logged as a warning, so the service still
 * removes the drive.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.RemoveTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

/**
 * Removes a standalone drive no job depends on: releases it on its transporter when attached and
 * deletes it; its cartridges go offline (or are deleted when they cannot be recognised again).
 */
@Component
public class RemoveTapeDriveOperation extends AbstractTapeDriveOperation {

	public void run(RemoveTapeDriveRequest request) throws Throwable {
		TapeDrive drive = gr.reattach(request.getTapeDrive());
		if (drive == null) {
			return;
		}
		OperationCheckResponse check = tapeDriveService.canRemove(drive);
		if (!check.isCanProceed()) {
			throw new TapeDriveServiceException(Lang.get("services.tape.drive.remove.blocked", drive.getName()));
		}
		alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.remove.starts", request.getInitiator());
		// Boolean.TRUE.equals treats a null attached flag as not attached.
		if (Boolean.TRUE.equals(drive.getStateInfo().getAttached())) {
			try {
				detachTapeDrive(drive, null);
			} catch (Throwable t) {
				alerter.l7warn(Options.prefixedBy(drive), "services.tape.drive.detach.failed", Utils.getDescription(t));
			}
		}
		// Reached whether or not the detach worked.
		tapeDriveService.remove(drive);
		alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.removed", drive.getName());
	}
}
