package com.company.product.libs.office365.services.graph.utils;

import com.microsoft.graph.models.User;

/**
 * Helpers on Microsoft Graph users and mailboxes.
 */
public final class ExchangeUtils {

    private ExchangeUtils() {
    }

    /**
     * A user whose sign-in is blocked (a disabled account, as kept for a leaver's mailbox) uses no
     * licence of ours. A null user, or one whose state is unknown, is counted.
     */
    public static boolean shouldIgnoreLicenseCounting(final User user) {
        return user != null && Boolean.FALSE.equals(user.accountEnabled);
    }
}
