/*
 * Carries one discovery depth for a run over every library.
 */
package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Discovers (refreshes) every attached tape library.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverAllTapeLibraryRequest extends AbstractTapeDeviceRequest {

    /**
     * Discovery depth, AUTO or FULL, with the same meaning as for a single library.
     */
    private DiscoverTapeLibraryRequest.TYPE type;
}
