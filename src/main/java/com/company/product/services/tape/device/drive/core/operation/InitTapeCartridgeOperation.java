package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.logging.Options;

import org.springframework.stereotype.Component;

/**
 * The initialize of a cartridge in a standalone drive. The plugin service of a standalone drive offers
 * no such command (only a library's does), so the request is refused with an explicit reason and
 * the cartridge is left as it is.
 */
@Component("DriveInitTapeCartridgeOperation")
public class InitTapeCartridgeOperation extends AbstractTapeDriveOperation {

	public void run(InitTapeCartridgeRequest request) throws Throwable {
		TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
		TapeDrive drive = cartridge == null ? null : tapeDriveService.getByAssignedCartridge(cartridge);
		String reason = Lang.get("services.tape.drive.operation.not.supported", getActionName(ErrorInfoRequest.ACTION.INITIALIZE));
		alerter.l7warn(Options.prefixedBy(drive, cartridge), "services.tape.drive.operation.refused", reason);
		throw new TapeDriveServiceException(reason);
	}

	private String getActionName(ErrorInfoRequest.ACTION action) {
		return Lang.get("services.tape.action." + action.name().toLowerCase());
	}
}
