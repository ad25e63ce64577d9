/*
 * Reports a failed cartridge write as a persistent event with error, warning or info severity. It
 * is tied to the cartridge, operation and initiator through the super constructor. The description
 * prefers the text of a last alarm over a supplied reason, and uses the alternate message key
 * whenever an alarm is present.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "17A5CFB0D748414CA2F7C33642B7A8E3",
             id = "tape.library.write.cartridge.failed.event",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                                    PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryWriteCartridgeFailedEvent extends AbstractTapeEvent
{
    //--------------------------------------------------------------------------------------------------------------------------------------------

    public TapeLibraryWriteCartridgeFailedEvent(TapeCartridge tapeCartridge,
                                                String operationUuid,
                                                String reason,
                                                Event lastAlarm,
                                                AbstractRequest.INITIATOR initiator,
                                                AccountInfo initiatorUser)
    {
        // The operation uuid, the initiator kind and the initiating account are handed up before
        // the localized text is set.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);

        setL7Title("event.te.write.failed.title");

        // This one null check selects both the message key and the detail argument, keeping them
        // consistent.
        boolean hasLastAlarm = (lastAlarm != null);
        // Detail priority: the alarm description, then the reason, then a localized key pointing
        // to the logs. For example, with a non-null alarm and any reason, the alternate key is
        // used and the reason is ignored.
        setL7Description(hasLastAlarm ? "event.te.write.failed.text2" : "event.te.write.failed.text",
                         CommonUtils.getNoneOnEmptyName(tapeCartridge),
                         hasLastAlarm ? StringUtils.removeLastDots(lastAlarm.getDescription()) : reason != null ? StringUtils.removeLastDots(reason) : i18nKey("common.reason.logs"));
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
}
