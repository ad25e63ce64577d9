/*
 * Wraps Savepoint.isSavepointExpired so that a missing savepoint or reference time yields null
 * instead of a result.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.savepoint.core.model.Savepoint;

import org.joda.time.DateTime;

public final class SavepointExpiryFlag {

    private SavepointExpiryFlag() {
    }

    public static Boolean of(Savepoint sp, DateTime reference) {
        if (sp == null || reference == null) {
            return null;
        }
        return sp.isSavepointExpired(reference);
    }
}
