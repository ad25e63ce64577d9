/*
 * A BackupServiceException subclass that passes its message up and adds nothing else.
 */
package com.company.product.services.backup.core.exception;

public class BackupRepositoryLocationInUseException extends BackupServiceException {

    public BackupRepositoryLocationInUseException(String message)
    {
        super(message);
    }
}
