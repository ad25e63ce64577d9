/*
 * Lombok generates chained getters and setters, so each setter returns the request and calls can
 * be strung together.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Ejects the cartridge from a standalone drive.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EjectTapeCartridgeRequest extends AbstractTapeDeviceRequest {

    /**
     * The drive to eject from, set separately from the cartridge it holds.
     */
    private TapeDrive tapeDrive;

    private TapeCartridge tapeCartridge;
}
