package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Raised when the read of a tape cartridge in a library finished successfully; closes the tape activity as succeeded.
 */
@EventObject(uuid = "7349A5A617A2471FBCDF87B00E793302", id = "tape.library.read.cartridge.succeeded.event", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO
})
public class TapeLibraryReadCartridgeSucceededEvent extends AbstractTapeEvent {

    /**
     * @param tapeCartridge cartridge of the operation
     * @param operationUuid uuid of the operation (the key of its tape activity)
     * @param initiator     who started the operation
     * @param initiatorUser user who started it
     */
    public TapeLibraryReadCartridgeSucceededEvent(final TapeCartridge tapeCartridge,
            final String operationUuid,
            final AbstractRequest.INITIATOR initiator,
            final AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);

        setL7Title("event.te.read.succeeded.title");
        setL7Description("event.te.read.succeeded.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
