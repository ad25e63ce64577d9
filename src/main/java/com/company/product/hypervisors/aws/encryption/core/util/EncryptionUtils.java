/*
 * Recognizes two specific AWS KMS failures in any Throwable, access denied and already exists.
 * Each counts only when the error code matches case-insensitively and the HTTP status is 400.
 */
package com.company.product.hypervisors.aws.encryption.core.util;

import software.amazon.awssdk.services.kms.model.KmsException;

public final class EncryptionUtils {

    public static boolean isInsufficientPermissionException(final Throwable t) {
        return t instanceof KmsException
                && ((KmsException) t).awsErrorDetails().errorCode().equalsIgnoreCase("AccessDeniedException")
                && ((KmsException) t).statusCode() == 400;
    }

    /**
     * Any throwable that is not a KmsException, including null, yields false.
     */
    public static boolean isAlreadyExistsExceptionException(final Throwable t) {
        return t instanceof KmsException
                && ((KmsException) t).awsErrorDetails().errorCode().equalsIgnoreCase("AlreadyExistsException")
                && ((KmsException) t).statusCode() == 400;
    }
}
