/*
 * Reports a failed cartridge scan as a persistent event with error, warning or info severity. It
 * passes the cartridge, operation id and initiator up the hierarchy, then sets a localized title
 * and a description naming the cartridge and a reason.
 */
package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(uuid = "17A5CFB0D748414CA2F7C33642B7A8E2",
             id = "tape.library.scan.cartridge.failed.event",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING,
                                    PlatformEventConstants.SEVERITY.INFO})
public class TapeLibraryScanCartridgeFailedEvent extends AbstractTapeEvent
{
    //--------------------------------------------------------------------------------------------------------------------------------------------

    public TapeLibraryScanCartridgeFailedEvent(TapeCartridge tapeCartridge,
                                               String operationUuid,
                                               String reason,
                                               AbstractRequest.INITIATOR initiator,
                                               AccountInfo initiatorUser)
    {
        // Operation uuid, initiator kind and initiating account go to the super constructor before
        // the text is set.
        super(tapeCartridge, operationUuid, initiator, initiatorUser);

        setL7Title("event.te.scan.failed.title");

        // removeLastDots is called without a qualifier and StringUtils is not imported, so this
        // resolves to an inherited method; a null reason becomes a localized key pointing to the
        // logs.
        setL7Description("event.te.scan.failed.text", CommonUtils.getNoneOnEmptyName(tapeCartridge),
                         reason != null ? removeLastDots(reason) : i18nKey("common.reason.logs"));
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
}
