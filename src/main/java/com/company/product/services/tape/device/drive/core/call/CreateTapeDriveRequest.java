package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.SaveTapeDeviceRequest;

/**
 * Creates a standalone drive from the values entered by the user.
 */
public class CreateTapeDriveRequest extends SaveTapeDeviceRequest {
}
