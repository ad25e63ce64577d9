/*
 * Builds the persistent event sent when a cartridge leaves the product, with a fixed title key and
 * a description naming the cartridge.
 */
package com.company.product.services.tape.cartridge.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CommonUtils;

/**
 * The cartridge was removed from the product; listeners drop what refers to it by its id (lParam).
 */
@EventObject(uuid = "BCA78991B19E46218540C5E6B26B79FA",
        id = "tape.cartridge.removed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class TapeCartridgeRemovedEvent extends AbstractTapeCartridgeEvent {

    public TapeCartridgeRemovedEvent(final TapeCartridge tapeCartridge) {
        super(tapeCartridge);
        setL7Title("event.tape.cartridge.removed.title");
        // The description gets a single argument, the name from CommonUtils.getNoneOnEmptyName;
        // the cartridge must be non-null since the base constructor reads its id.
        setL7Description("event.tape.cartridge.removed.text", CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
