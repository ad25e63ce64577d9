package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Attaches a tape library: opens its changer and drives on its transporter and discovers its cartridges.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AttachTapeLibraryRequest extends AbstractTapeDeviceRequest {

    private TapeLibrary tapeLibrary;

    /**
     * Attach with the values the user entered (create, edit) instead of those in use.
     */
    private boolean useDesiredValues;
}
