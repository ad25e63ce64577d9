/*
 * Alarm event with id ict41 that carries the notAfter date of an intermediate certificate. It is
 * non-transient, dismissible and non-unique. The title receives the raw epoch milliseconds and the
 * description receives the formatted date.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

@EventObject(uuid = "DF0AAA32004447A0961FF65E79F2FEF8",
        id = "ict41",
        isTransient = false,
        dismissible = true,
        unique = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class SslIntermediateCertificateExpiresAlarm extends AbstractEvent {

    public SslIntermediateCertificateExpiresAlarm(final DateTime notAfter) {
        // String.valueOf of getMillis turns the instant into a plain decimal text, with no date
        // pattern applied.
        setL7Title("notification.ict41.title", String.valueOf(notAfter.getMillis()));
        // The pattern and date pair matches the layout the ict42 title uses.
        setL7Description("notification.ict41.text", CommonConstants.DATE_FORMAT.FORMAT7.toString(), notAfter);
    }
}
