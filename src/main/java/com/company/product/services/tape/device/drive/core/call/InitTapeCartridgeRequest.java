package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Writes a new identity on the cartridge in a standalone drive.
 */
@Getter
@Setter
@Accessors(chain = true)
public class InitTapeCartridgeRequest extends AbstractTapeDeviceRequest {

    private TapeCartridge tapeCartridge;

    /**
     * Uuid of the cartridge the new one continues, null for a first cartridge.
     */
    private String previousCartridgeUuid;
}
