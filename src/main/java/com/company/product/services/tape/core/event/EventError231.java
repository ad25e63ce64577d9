package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * The same cartridge identity (uuid or barcode) was found in two places.
 *
 * duplicatedItem names the identity ("UUID", "Barcode"); firstText and secondText describe the two
 * places it was found in.
 */
@EventObject(uuid = "485EC4A7A8BF488182D34BB0DD57DE61",
        id = "error231",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError231 extends AbstractTapeEvent {

    public EventError231(final TapeDevice tapeDevice, final String duplicatedItem, final String firstText, final String secondText) {
        super(tapeDevice);
        setL7Title("notification.error231.title", duplicatedItem);
        setL7Description("notification.error231.text", duplicatedItem, firstText, secondText);
    }
}
