package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Discovers (refreshes) a tape library. FULL reads every drive and slot (the library is locked exclusively); AUTO reads what can be read without disturbing running operations.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverTapeLibraryRequest extends AbstractTapeDeviceRequest {

    private TapeLibrary tapeLibrary;

    private TYPE type;

    /**
     * Discover also when the library is detached.
     */
    private boolean ignoreDetached;

    /**
     * How thoroughly the library is discovered.
     */
    public enum TYPE {
        AUTO,
        FULL
    }
}
