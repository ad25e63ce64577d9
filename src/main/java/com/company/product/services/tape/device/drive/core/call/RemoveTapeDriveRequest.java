package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removes a standalone drive: detaches it and deletes it with its cartridges (those holding backups go offline).
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemoveTapeDriveRequest extends AbstractTapeDeviceRequest {

    private TapeDrive tapeDrive;
}
