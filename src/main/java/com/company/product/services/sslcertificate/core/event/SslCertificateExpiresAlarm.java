/*
 * Alarm event with id ict40 that carries a certificate's notAfter date. It is non-transient,
 * dismissible and non-unique. Its title gets the raw date and its description gets the formatted
 * date.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

@EventObject(uuid = "B366B3688BEF41A183951D488D695E5F",
        id = "ict40",
        isTransient = false,
        dismissible = true,
        unique = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class SslCertificateExpiresAlarm extends AbstractEvent {

    public SslCertificateExpiresAlarm(final DateTime notAfter) {
        // The title argument is the epoch-millisecond value as a string, for example
        // "1700000000000", rather than a formatted date.
        setL7Title("notification.ict40.title", String.valueOf(notAfter.getMillis()));
        // The description gets the FORMAT7 pattern and the date, the same argument layout the
        // ict39 title uses.
        setL7Description("notification.ict40.text", CommonConstants.DATE_FORMAT.FORMAT7.toString(), notAfter);
    }
}
