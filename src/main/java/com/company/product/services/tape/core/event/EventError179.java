/*
 * A persisted tape-device error event about the device itself. It uses the same argument layout as
 * error178 but its own notification keys: action, name and type in the title, and name and type in
 * the description.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(uuid = "F9CB028ED3594FD29743B0D2972E7731",
        id = "error179",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError179 extends AbstractTapeEvent {

    public EventError179(final Job job, final TapeDevice tapeDevice, final I18nKey actionName) {
        // The device becomes the subject through the null cartridge argument. This call must run
        // first, because deviceName and deviceType are only filled in by the base constructor.
        super(job, tapeDevice, null);
        setL7Title("notification.error179.title", actionName, deviceName, deviceType);
        setL7Description("notification.error179.text", deviceName, deviceType);
    }
}
