package com.company.product.services.deploy.ssh.util;

import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.UserNotAllowException;

/**
 * Helpers around SSH failures.
 */
public final class SshUtils {

    private SshUtils() {
    }

    /**
     * True when the failure, or any of its causes, says the user could not sign in or may not do the work.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (cause instanceof InvalidCredentialsException || cause instanceof AuthenticationMethodFailed
                    || cause instanceof UserNotAllowException) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text in single quotes for a POSIX shell.
     */
    public static String quote(String text) {
        return "'" + text.replace("'", "'\"'\"'") + "'";
    }
}
