package com.company.product.services.tape.device.library.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Moves a cartridge from a library drive back into a slot. The factories differ in locking, retry and stop handling, as for loads.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UnloadTapeCartridgeRequest extends AbstractMoveTapeCartridgeRequest {

    private TapeCartridge tapeCartridge;

    /**
     * Target slot; null puts the cartridge into any free slot.
     */
    private TapeLibrarySlot toSlot;

    /**
     * Work on the desired (not yet attached) drives and slots.
     */
    private boolean desiredValue;

    /**
     * For discovery: the caller holds the locks; failed moves are retried and can be stopped.
     */
    public static UnloadTapeCartridgeRequest createRequestForDiscovery(TapeCartridge tapeCartridge, TapeLibrarySlot toSlot,
            Boolean desiredValue, ErrorInfoRequest.ACTION errorAction, StopListener stopListener) {
        UnloadTapeCartridgeRequest request = new UnloadTapeCartridgeRequest();
        request.setAsync(false);
        request.setTapeCartridge(tapeCartridge);
        request.setToSlot(toSlot);
        request.setDesiredValue(Boolean.TRUE.equals(desiredValue));
        request.setSkipLocking(true);
        request.setErrorAction(errorAction);
        request.setRetry(true);
        request.setStopListener(stopListener);
        return request;
    }

    /**
     * For an operation that already holds the locks.
     */
    public static UnloadTapeCartridgeRequest createRequestForOperation(TapeCartridge tapeCartridge, TapeLibrarySlot toSlot,
            ErrorInfoRequest.ACTION errorAction) {
        UnloadTapeCartridgeRequest request = new UnloadTapeCartridgeRequest();
        request.setAsync(false);
        request.setTapeCartridge(tapeCartridge);
        request.setToSlot(toSlot);
        request.setSkipLocking(true);
        request.setErrorAction(errorAction);
        return request;
    }
}
