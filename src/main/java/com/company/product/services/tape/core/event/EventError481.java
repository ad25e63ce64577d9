/*
 * Builds a persisted tape notification about a cartridge in a device, with the cartridge name in
 * the title and both the cartridge and device names in the description.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

@EventObject(uuid = "3F1A6C48A2B14D7E9C0E5B77D2A31F60",
        id = "error481",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError481 extends AbstractTapeEvent {

    public EventError481(TapeDevice device, TapeCartridge cartridge) {
        super(device, cartridge);
        setL7Title("notification.error481.title", CommonUtils.getNoneOnEmptyName(cartridge));
        // The device name is read directly from device, so a null device throws
        // NullPointerException here.
        setL7Description("notification.error481.text", CommonUtils.getNoneOnEmptyName(cartridge), device.getName());
    }
}
