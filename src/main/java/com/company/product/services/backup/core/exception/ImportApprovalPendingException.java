/*
 * A BackupServiceException subclass that passes its message up and adds no state.
 */
package com.company.product.services.backup.core.exception;

public class ImportApprovalPendingException extends BackupServiceException {

    public ImportApprovalPendingException(String message)
    {
        super(message);
    }
}
