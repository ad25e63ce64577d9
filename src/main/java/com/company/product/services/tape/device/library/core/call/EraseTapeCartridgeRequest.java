package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Erases a cartridge of a library: loads it into a free drive, erases it and puts it back.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EraseTapeCartridgeRequest extends AbstractTapeDeviceRequest {

    private TapeCartridge tapeCartridge;

    private ERASE_TYPE eraseType;
}
