/*
 * Asks for a single library cartridge to be moved into a chosen slot; the retry settings and the
 * failure's action come from the move request base.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Moves a cartridge of a library into another slot.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ChangeSlotTapeCartridgeRequest extends AbstractMoveTapeCartridgeRequest {

    private TapeCartridge tapeCartridge;

    private TapeLibrarySlot toSlot;
}
