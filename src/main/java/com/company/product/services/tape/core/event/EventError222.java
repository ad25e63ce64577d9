/*
 * Builds the error222 tape event for a device from the throwable that ended the action.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

/**
 * Detaching the tape device failed.
 */
@EventObject(uuid = "779094BC89D7466D8EAA8D2E2300357F",
        id = "error222",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError222 extends AbstractTapeEvent {

    public EventError222(final TapeDevice tapeDevice, final Throwable t) {
        super(tapeDevice);
        setL7Title("notification.error222.title", deviceName, deviceType);
        // A null throwable gives the logs reason key. Otherwise the text uses Utils.getDescription
        // of the throwable, passed through StringUtils.removeLastDots, so the reason comes from
        // the failure itself.
        setL7Description("notification.error222.text", deviceName, deviceType,
                t == null ? i18nKey("common.reason.logs") : StringUtils.removeLastDots(Utils.getDescription(t)));
    }
}
