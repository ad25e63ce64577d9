/*
 * Alarm event with id ict39 that carries a certificate's notAfter date. It is non-transient,
 * dismissible and non-unique, and allows info, warning or error severity. The constructor puts the
 * date into the localized title and uses the description key without arguments.
 */
package com.company.product.services.sslcertificate.core.event;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

@EventObject(uuid = "EE7B8FD6F0DD407183397C3EED93A842",
        id = "ict39",
        isTransient = false,
        dismissible = true,
        unique = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class SslCertificateExpiredAlarm extends AbstractEvent {

    public SslCertificateExpiredAlarm(final DateTime notAfter) {
        // The FORMAT7 pattern string goes in ahead of the date, so the title text can render
        // notAfter in that format.
        setL7Title("notification.ict39.title", CommonConstants.DATE_FORMAT.FORMAT7.toString(), notAfter);
        setL7Description("notification.ict39.text");
    }
}
