/*
 * Defines a non-transient platform event reporting that a tape cartridge was moved, allowing INFO,
 * WARNING or ERROR severity. The constructor fills a localized title and description whose target
 * label switches between drive and slot.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

@EventObject(uuid = "781F8F920D814B648C7410BC3E482C0E",
             id = "tape.cartridge.moved",
             isTransient = false,
             supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class TapeCartridgeMovedEvent extends AbstractTapeCartridgeEvent {
    
    public TapeCartridgeMovedEvent(TapeCartridge tapeCartridge, String userName, boolean isDrive, String slot) {
        super(tapeCartridge);
        // isDrive picks the label: true gives the drive key and false the slot key; the
        // description repeats the same choice.
        setL7Title("event.tape.cartridge.moved.title", isDrive ? i18nKey("common.type.drive") : i18nKey("common.type.slot"));
        // Description placeholders in order: the cartridge name from
        // CommonUtils.getNoneOnEmptyName, the acting user, the drive-or-slot label, then the slot
        // string.
        setL7Description("event.tape.cartridge.moved.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName, isDrive ? i18nKey("common.type.drive") : i18nKey("common.type.slot"), slot);
    }
}
