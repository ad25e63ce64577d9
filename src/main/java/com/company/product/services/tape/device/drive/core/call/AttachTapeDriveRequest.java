package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Attaches a standalone drive: opens it on its transporter and discovers the cartridge in it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AttachTapeDriveRequest extends AbstractTapeDeviceRequest {

    private TapeDrive tapeDrive;

    /**
     * Attach with the values the user entered (create, edit) instead of those in use.
     */
    private boolean useDesiredValues;
}
