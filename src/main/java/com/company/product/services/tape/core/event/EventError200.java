/*
 * Builds the error200 tape event for a device and the cartridge in it, with a title and text that
 * name the cartridge.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

/**
 * The device could not tell what the cartridge holds (unknown contents).
 */
@EventObject(uuid = "16F348647F5546A29ED4612C9617D1B4",
        id = "error200",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError200 extends AbstractTapeEvent {

    public EventError200(final TapeDevice tapeDevice, final TapeCartridge tapeCartridge) {
        super(tapeDevice, tapeCartridge);
        // The cartridge name goes through CommonUtils.getNoneOnEmptyName for both title and text.
        // deviceName and deviceType are inherited fields, read only after the super call.
        setL7Title("notification.error200.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
        setL7Description("notification.error200.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), deviceName, deviceType);
    }
}
