package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Discovers (refreshes) a standalone drive and the cartridge in it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverTapeDriveRequest extends AbstractTapeDeviceRequest {

    private TapeDrive tapeDrive;

    /**
     * Discover also when the drive is detached.
     */
    private boolean ignoreDetached;
}
