package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * Raised when the write of a tape cartridge in a standalone drive was stopped on request; closes the tape activity as stopped.
 */
@EventObject(uuid = "DD00CD8777D64A8289F241D58B379DF7", id = "tape.drive.write.cartridge.stopped.event", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO
})
public class TapeDriveWriteCartridgeStoppedEvent extends AbstractTapeEvent {

    /**
     * @param tapeCartridge cartridge of the operation
     * @param operationUuid uuid of the operation (the key of its tape activity)
     * @param initiator     who started the operation
     * @param initiatorUser user who started it
     */
    public TapeDriveWriteCartridgeStoppedEvent(final TapeCartridge tapeCartridge,
            final String operationUuid,
            final AbstractRequest.INITIATOR initiator,
            final AccountInfo initiatorUser) {
        super(tapeCartridge, operationUuid, initiator, initiatorUser);

        setL7Title("event.te.write.stopped.title");
        setL7Description("event.te.write.stopped.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
