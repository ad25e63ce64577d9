/*
 * Builds the error221 tape event for a device from a failure reason given as text.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.StringUtils;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * Attaching the tape device failed.
 */
@EventObject(uuid = "DBF2DBED323E4A9883E3985E04830D44",
        id = "error221",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError221 extends AbstractTapeEvent {

    public EventError221(final TapeDevice tapeDevice, final String reason) {
        super(tapeDevice);
        setL7Title("notification.error221.title", deviceName, deviceType);
        // A null reason puts the logs reason key in the text instead. Any other reason is passed
        // through StringUtils.removeLastDots. The title names only the device.
        setL7Description("notification.error221.text", deviceName, deviceType,
                reason == null ? i18nKey("common.reason.logs") : StringUtils.removeLastDots(reason));
    }
}
