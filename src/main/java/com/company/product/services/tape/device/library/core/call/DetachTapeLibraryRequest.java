package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Detaches a tape library; the reason decides whether it is attached again with its tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetachTapeLibraryRequest extends AbstractTapeDeviceRequest {

    private TapeLibrary tapeLibrary;

    private StateInfo.DETACH_REASON detachReason;
}
