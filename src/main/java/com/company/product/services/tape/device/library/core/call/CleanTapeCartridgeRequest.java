package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Cleans a drive of a library with a cleaning cartridge.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CleanTapeCartridgeRequest extends AbstractMoveTapeCartridgeRequest {

    /**
     * The cleaning cartridge.
     */
    private TapeCartridge tapeCartridge;

    /**
     * Index of the drive to clean.
     */
    private int driveIndex;
}
