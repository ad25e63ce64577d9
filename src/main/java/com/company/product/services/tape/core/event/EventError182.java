/*
 * A persisted error event tied to a cartridge in a device. When a cartridge is given, it becomes
 * the event's subject for id, type uuid and related vids. The title names the action and the
 * cartridge, and the description names the device.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120018",
        id = "error182",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError182 extends AbstractTapeEvent {

    public EventError182(final Job job,
                         final TapeDevice tapeDevice,
                         final I18nKey actionName,
                         final TapeCartridge tapeCartridge) {
        // A non-null cartridge makes lParam the cartridge id and rParam the cartridge type. A null
        // one falls back to the device as subject.
        super(job, tapeDevice, tapeCartridge);
        setL7Title("notification.error182.title", actionName, CommonUtils.getNoneOnEmptyName(tapeCartridge));
        // The description still refers to the device, because deviceType is taken from the device
        // even when the cartridge is the subject.
        setL7Description("notification.error182.text", deviceName, deviceType);
    }

}
