/*
 * A persisted device error event with a reason. The standalone-drive description carries only the
 * reason type, while the library description adds the component and its detail.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(uuid = "93BA262D75364E268AF710A7E3AC7217",
        id = "error217",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError217 extends AbstractTapeEvent {

    public EventError217(final Job job, final TapeDevice tapeDevice, final I18nKey actionName, final I18nKey component, final String componentDetail, final String reasonType) {
        super(job, tapeDevice, null);
        setL7Title("notification.error217.title", actionName, deviceName, deviceType);
        // For a standalone drive, component and componentDetail are ignored. Only the library key
        // receives all five arguments: name, type, component, detail and reason.
        if (isStandaloneDrive(tapeDevice)) {
            setL7Description("notification.error217.text.sdrive", deviceName, deviceType, reasonType);
        } else {
            setL7Description("notification.error217.text.library", deviceName, deviceType, component, componentDetail, reasonType);
        }
    }
}
