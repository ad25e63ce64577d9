package com.company.product.services.tape.device.drive.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Detaches a standalone drive; the reason decides whether it is attached again with its tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetachTapeDriveRequest extends AbstractTapeDeviceRequest {

    private TapeDrive tapeDrive;

    private StateInfo.DETACH_REASON detachReason;
}
