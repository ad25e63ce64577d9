package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.RemoveTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

/**
 * Removes a tape library no job depends on: releases it on its transporter when attached and
 * deletes it with its changer, drives and slots; its cartridges go offline (or are deleted when
 * they cannot be recognised again).
 */
@Component("RemoveTapeLibraryOperation")
public class RemoveTapeLibraryOperation extends AbstractTapeLibraryOperation {

	public void run(RemoveTapeLibraryRequest request) throws Throwable {
		TapeLibrary library = gr.reattach(request.getTapeLibrary());
		if (library == null) {
			return;
		}
		OperationCheckResponse check = tapeLibraryService.canRemove(library);
		if (!check.isCanProceed()) {
			throw new TapeLibraryServiceException(Lang.get("services.tape.library.remove.blocked", library.getName()));
		}
		alerter.l7info(Options.prefixedBy(library), "services.tape.library.remove.starts", request.getInitiator());
		if (Boolean.TRUE.equals(library.getStateInfo().getAttached())) {
			try {
				doDetachPhysicalTapeLibrary(library, null);
			} catch (Throwable t) {
				alerter.l7warn(Options.prefixedBy(library), "services.tape.library.detach.failed", Utils.getDescription(t));
			}
		}
		tapeLibraryService.remove(library);
		alerter.l7info(Options.prefixedBy(library), "services.tape.library.removed", library.getName());
	}
}
