package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

/**
 * Event raised when erasing of tape cartridge fails.
 */
@EventObject(uuid = "08F02036A34D4FA2A58C1EC02D086290", id = "tape.drive.erase.cartridge.failed.event", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO
})
public class TapeDriveEraseCartridgeFailedEvent extends AbstractTapeEvent {
    /**
     * @param tapeCartridge Cartridge which we tried to erase.
     * @param operationUuid Source internal job UUID.
     * @param reason Reason of failure, if null, <code>common.reason.logs</code> is used.
     * @param initiator initiator
     * @param initiatorUser initiatorUser
     */
    public TapeDriveEraseCartridgeFailedEvent(final TapeCartridge tapeCartridge,
            final String operationUuid,
            final String reason,
            final AbstractRequest.INITIATOR initiator,
            final AccountInfo initiatorUser) {
        // The superclass receives the cartridge, the job UUID and who started the operation; this
        // class sets only the localized title and description.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);

        setL7Title("event.te.erase.failed.title");

        // Only a null reason falls back to the common.reason.logs key. An empty reason is not
        // replaced. A given reason goes through removeLastDots before it fills the second slot,
        // after the cartridge name.
        setL7Description("event.te.erase.failed.text",
                CommonUtils.getNoneOnEmptyName(tapeCartridge),
                reason == null ? i18nKey("common.reason.logs") : StringUtils.removeLastDots(reason));
    }
}
