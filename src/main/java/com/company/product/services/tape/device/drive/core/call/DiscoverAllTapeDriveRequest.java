package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;

/**
 * Discovers (refreshes) every attached standalone drive.
 */
public class DiscoverAllTapeDriveRequest extends AbstractTapeDeviceRequest {
}
