package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.SaveTapeDeviceRequest;

/**
 * Edits a standalone drive; the new values become desired values until the drive is attached with them.
 */
public class UpdateTapeDriveRequest extends SaveTapeDeviceRequest {
}
