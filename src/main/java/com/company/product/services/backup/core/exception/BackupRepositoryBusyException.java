package com.company.product.services.backup.core.exception;

/**
 * The repository is locked by another operation (maintenance, attach, removal) and cannot be
 * taken now.
 */
public class BackupRepositoryBusyException extends BackupServiceException {

    public BackupRepositoryBusyException() {
        super("backup repository is busy");
    }

    public BackupRepositoryBusyException(String message) {
        super(message);
    }
}
