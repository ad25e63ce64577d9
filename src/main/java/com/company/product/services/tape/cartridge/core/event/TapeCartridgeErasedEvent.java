/*
 * Builds the persistent history event for an erase; its description is filled with the cartridge
 * name, the user name and a localised label for the erase type.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * History entry: a user erased the cartridge (quickly or fully).
 */
@EventObject(uuid = "26D247C3CCAF4C02B02BFF0F9634E4F1",
        id = "tape.cartridge.erased",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeErasedEvent extends AbstractTapeCartridgeEvent {

    public TapeCartridgeErasedEvent(final TapeCartridge tapeCartridge, final boolean isFull, final String userName) {
        super(tapeCartridge);
        setL7Title("event.tape.cartridge.erased.title");
        // Arguments go in this order: name, user, then erase type, where isFull true picks the
        // full label and false the quick one; userName is passed on unchecked.
        setL7Description("event.tape.cartridge.erased.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), userName,
                isFull ? i18nKey("services.tape.erase.type.full") : i18nKey("services.tape.erase.type.quick"));
    }
}
