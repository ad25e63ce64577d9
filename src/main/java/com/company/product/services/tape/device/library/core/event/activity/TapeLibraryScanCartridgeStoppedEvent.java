package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Raised when the scan of a tape cartridge in a library was stopped on request; closes the tape activity as stopped.
 */
@EventObject(uuid = "2B3C2C79C55D4944AB91A87DC9A4A952", id = "tape.library.scan.cartridge.stopped.event", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO
})
public class TapeLibraryScanCartridgeStoppedEvent extends AbstractTapeEvent {

    /**
     * @param tapeCartridge cartridge of the operation
     * @param operationUuid uuid of the operation (the key of its tape activity)
     * @param initiator     who started the operation
     * @param initiatorUser user who started it
     */
    public TapeLibraryScanCartridgeStoppedEvent(final TapeCartridge tapeCartridge,
            final String operationUuid,
            final AbstractRequest.INITIATOR initiator,
            final AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);

        setL7Title("event.te.scan.stopped.title");
        setL7Description("event.te.scan.stopped.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
