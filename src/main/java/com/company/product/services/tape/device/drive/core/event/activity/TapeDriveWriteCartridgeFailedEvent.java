package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

/**
 * Event raised when writing to tape cartridge fails.
 */
@EventObject(uuid = "08F02036A34D4FA2A58C1EC02D086293", id = "tape.drive.write.cartridge.failed.event", isTransient = false, supportedSeverities = {
    PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO
})
public class TapeDriveWriteCartridgeFailedEvent extends AbstractTapeEvent {
    /**
     * @param tapeCartridge Written cartridge.
     * @param operationUuid Source internal job UUID.
     * @param reason Reason of failure, if null, <code>common.reason.logs</code> is used.
     * @param lastAlarm Last alarm, its description is used instead of the reason when set.
     * @param initiator initiator
     * @param initiatorUser initiatorUser
     */
    public TapeDriveWriteCartridgeFailedEvent(final TapeCartridge tapeCartridge,
            final String operationUuid,
            final String reason,
            final Event lastAlarm,
            final AbstractRequest.INITIATOR initiator,
            final AccountInfo initiatorUser) {
        // The superclass receives the cartridge, the job UUID and who started the operation; this
        // class sets only the localized title and description.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);

        setL7Title("event.te.write.failed.title");

        // A non-null alarm always wins. It switches to the text2 template and its description is
        // used, so the reason is ignored even when it is set.
        final boolean hasLastAlarm = lastAlarm != null;
        // Both templates take the same two arguments: the cartridge name, then the failure text.
        // Only a null reason falls back to common.reason.logs.
        setL7Description(hasLastAlarm ? "event.te.write.failed.text2" : "event.te.write.failed.text",
                CommonUtils.getNoneOnEmptyName(tapeCartridge),
                hasLastAlarm ? StringUtils.removeLastDots(lastAlarm.getDescription())
                    : reason == null ? i18nKey("common.reason.logs") : StringUtils.removeLastDots(reason));
    }
}
