/*
 * Builds a persisted device-level tape error notification naming the device, its type, the failed
 * action and the reason, with or without a job. Both constructors set up the parent first and then
 * hand off to one shared text builder.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "1E3DE3E82BB14D1C95EB781A6DA68E30",
        id = "error257",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING})
public class EventError257 extends AbstractTapeEvent {

    public EventError257(Job job, TapeDevice device, I18nKey action, Object reason) {
        super(job, device);
        createText(action, reason);
    }

    public EventError257(TapeDevice device, I18nKey action, Object reason) {
        super(device);
        createText(action, reason);
    }

    // Reads the inherited deviceName and deviceType fields, so it must run after the super
    // constructor. Trailing dots are cut from a String or I18nKey reason, and any other type fails
    // the cast.
    private void createText(I18nKey action, Object reason) {
        Object text = reason instanceof String
                ? StringUtils.removeLastDots((String) reason)
                : removeLastDots((I18nKey) reason);
        setL7Title("notification.error257.title", action, deviceName, deviceType);
        setL7Description("notification.error257.text", deviceName, deviceType, action, text);
    }
}
