/*
 * Reports a failed cartridge erase as a persistent event with error, warning or info severity. The
 * super constructor receives the cartridge, the operation id and who started it, and the localized
 * title and description follow.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "17A5CFB0D748414CA2F7C33642B7A8E0",
             id = "tape.library.erase.cartridge.failed.event",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                                    PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryEraseCartridgeFailedEvent extends AbstractTapeEvent
{
    //--------------------------------------------------------------------------------------------------------------------------------------------

    public TapeLibraryEraseCartridgeFailedEvent(TapeCartridge tapeCartridge,
                                                String operationUuid,
                                                String reason,
                                                AbstractRequest.INITIATOR initiator,
                                                AccountInfo initiatorUser)
    {
        // Passes the operation uuid, the initiator kind and the initiating account up, so they are
        // set on the event before the text is built.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);

        setL7Title("event.te.erase.failed.title");

        // The cartridge label falls back through getNoneOnEmptyName; a null reason becomes a
        // localized key pointing to the logs, otherwise the reason goes through removeLastDots.
        setL7Description("event.te.erase.failed.text", CommonUtils.getNoneOnEmptyName(tapeCartridge),
                         reason != null ? StringUtils.removeLastDots(reason) : i18nKey("common.reason.logs"));
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
}
