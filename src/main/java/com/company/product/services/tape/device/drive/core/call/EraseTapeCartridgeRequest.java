/*
 * Lombok generates chained accessors, so the cartridge and the erase type can be set in one
 * expression.
 */
package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Erases the cartridge in a standalone drive.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EraseTapeCartridgeRequest extends AbstractTapeDeviceRequest {

    private TapeCartridge tapeCartridge;

    /**
     * The kind of erase requested, sent along with the cartridge.
     */
    private ERASE_TYPE eraseType;
}
