/*
 * Builds a persisted tape error notification about an action on a cartridge that failed for a
 * given reason, with a localized title and description. The reason can be plain text or a
 * localized key. In both cases its trailing dots are stripped before it goes into the description,
 * after the cartridge name and the action.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "93BA262D75364E268AF710A7E3AC7228",
        id = "error228",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError228 extends AbstractTapeEvent {

    public EventError228(Job job, TapeDevice device, TapeCartridge cartridge, I18nKey action, Object reason) {
        super(job, device, cartridge);

        // A reason that is neither a String nor an I18nKey fails this cast with a
        // ClassCastException.
        Object text = reason instanceof String
                ? StringUtils.removeLastDots((String) reason)
                : removeLastDots((I18nKey) reason);
        setL7Title("notification.error228.title", action, CommonUtils.getNoneOnEmptyName(cartridge));
        setL7Description("notification.error228.text", CommonUtils.getNoneOnEmptyName(cartridge), action, text);
    }
}
