package com.company.product.services.notification.message.email;

import org.springframework.stereotype.Component;

/**
 * Process-wide Jakarta Mail defaults the mail senders rely on, set once when EmailService starts:
 * UTF-8 for headers and text parts, and attachment names kept whole (not split into RFC 2231
 * continuation parameters that some mail clients cannot read). A value already set on the JVM
 * command line is kept.
 */
@Component
public class EmailServiceDefaults {

    private static final String[][] DEFAULTS = {
            {"mail.mime.charset", "UTF-8"},
            {"mail.mime.splitlongparameters", "false"},
            {"mail.mime.encodefilename", "true"},
            {"mail.mime.decodefilename", "true"}
    };

    public synchronized void init() {
        for (String[] pair : DEFAULTS) {
            if (System.getProperty(pair[0]) == null) {
                System.setProperty(pair[0], pair[1]);
            }
        }
    }
}
