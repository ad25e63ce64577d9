/*
 * A persisted cartridge error event. The cartridge, when given, is the subject and is named in the
 * title next to the action, while the description text takes no arguments.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

@EventObject(uuid = "2C905082323F547201323F5AAB120016",
        id = "error183",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError183 extends AbstractTapeEvent {

    public EventError183(final Job job,
                         final TapeDevice device,
                         final TapeCartridge tapeCartridge,
                         final I18nKey actionName) {
        // The argument order differs from error182, with the cartridge before the action name. The
        // base constructor uses the cartridge as subject when it is non-null.
        super(job, device, tapeCartridge);
        setL7Title("notification.error183.title", actionName, CommonUtils.getNoneOnEmptyName(tapeCartridge));
        // The description key gets no arguments, so neither the device nor the cartridge appears
        // in it.
        setL7Description("notification.error183.text");
    }

}
