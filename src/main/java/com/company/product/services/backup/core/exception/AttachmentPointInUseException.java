/*
 * Checked exception carrying only a message; it extends Exception directly, not
 * BackupServiceException.
 */
package com.company.product.services.backup.core.exception;

public class AttachmentPointInUseException extends Exception {

    public AttachmentPointInUseException(String message)
    {
        super(message);
    }
}
