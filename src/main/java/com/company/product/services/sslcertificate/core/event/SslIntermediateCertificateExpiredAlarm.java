/*
 * Alarm event with id ict42 that carries the notAfter date of an intermediate certificate. It is
 * non-transient, dismissible and non-unique, and allows info, warning or error severity. Only the
 * title is filled with the date.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

@EventObject(uuid = "2989C23D6C724353AA5A0C254381670F",
        id = "ict42",
        isTransient = false,
        dismissible = true,
        unique = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class SslIntermediateCertificateExpiredAlarm extends AbstractEvent {

    public SslIntermediateCertificateExpiredAlarm(final DateTime notAfter) {
        // The FORMAT7 pattern string goes in before the date, and the description key below takes
        // no arguments.
        setL7Title("notification.ict42.title", CommonConstants.DATE_FORMAT.FORMAT7.toString(), notAfter);
        setL7Description("notification.ict42.text");
    }
}
