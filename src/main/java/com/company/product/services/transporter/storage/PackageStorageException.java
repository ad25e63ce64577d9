/*
 * Exception type for package storage failures that adds no state of its own. Each of its seven
 * constructors passes its arguments unchanged to the matching LocalizationException constructor,
 * so it can carry either a plain message or an I18nKey, with or without a cause.
 */
package com.company.product.services.transporter.storage;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

public class PackageStorageException extends LocalizationException {

    public PackageStorageException() {
        super();
    }

    public PackageStorageException(String message) {
        super(message);
    }

    public PackageStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public PackageStorageException(Throwable cause) {
        super(cause);
    }

    public PackageStorageException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public PackageStorageException(I18nKey messageKey) {
        super(messageKey);
    }

    public PackageStorageException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
