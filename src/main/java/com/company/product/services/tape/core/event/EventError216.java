/*
 * A persisted device error event. The title names the action and device, and the description key
 * is chosen by device type: the standalone-drive text omits the component, while the library text
 * includes it.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(uuid = "93BA262D75364E268AF710A7E3AC7216",
        id = "error216",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError216 extends AbstractTapeEvent {

    public EventError216(final Job job, final TapeDevice tapeDevice, final I18nKey actionName, final I18nKey component) {
        super(job, tapeDevice, null);
        setL7Title("notification.error216.title", actionName, deviceName, deviceType);
        // Uses the same standalone test as the base, so any device type other than
        // TAPE_STANDALONE_DRIVE takes the library branch and its component argument.
        if (isStandaloneDrive(tapeDevice)) {
            setL7Description("notification.error216.text.sdrive", deviceName, deviceType);
        } else {
            setL7Description("notification.error216.text.library", deviceName, deviceType, component);
        }
    }
}
