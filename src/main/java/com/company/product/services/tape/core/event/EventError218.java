/*
 * A persisted device error event that mentions a cartridge in its description only. The device
 * stays the event subject for id, type uuid and related vids.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

@EventObject(uuid = "93BA262D75364E268AF710A7E3AC7218",
        id = "error218",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError218 extends AbstractTapeEvent {

    public EventError218(final Job job, final TapeDevice tapeDevice, final TapeCartridge tapeCartridge, final I18nKey actionName) {
        // null is passed instead of tapeCartridge, so the event's id, rParam and related vids all
        // refer to the device. The cartridge is never recorded as a related entity.
        super(job, tapeDevice, null);
        setL7Title("notification.error218.title", actionName, deviceName, deviceType);
        // The cartridge only reaches the text through getNoneOnEmptyName; the device name and type
        // come from the base fields.
        setL7Description("notification.error218.text", deviceName, deviceType, CommonUtils.getNoneOnEmptyName(tapeCartridge));
    }
}
