/*
 * Signals an invalid export bundle as a LocalizationException: five constructors hand a plain
 * message, a cause or the suppression and stack-trace flags straight to the parent, and two carry
 * an I18nKey instead of ready text.
 */
package com.company.product.services.util.maintenance.core.interfaces;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class ExportBundleInvalidException extends LocalizationException {

    public ExportBundleInvalidException() {
    }

    public ExportBundleInvalidException(String message) {
        super(message);
    }

    public ExportBundleInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExportBundleInvalidException(Throwable cause) {
        super(cause);
    }

    public ExportBundleInvalidException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    // Key-based forms pass the I18nKey itself, not a rendered string, on to the parent.
    public ExportBundleInvalidException(I18nKey msgKey) {
        super(msgKey);
    }

    public ExportBundleInvalidException(I18nKey msgKey, Throwable cause) {
        super(msgKey, cause);
    }

}
