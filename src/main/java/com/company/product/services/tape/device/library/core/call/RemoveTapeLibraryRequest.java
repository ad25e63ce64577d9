package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes a tape library: detaches it and deletes it with its cartridges (those holding backups go offline).
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveTapeLibraryRequest extends AbstractTapeDeviceRequest {

    private TapeLibrary tapeLibrary;
}
