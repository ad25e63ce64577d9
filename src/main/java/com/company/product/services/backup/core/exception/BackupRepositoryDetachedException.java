package com.company.product.services.backup.core.exception;

/**
 * The repository is detached, so the requested change of its backups cannot run.
 */
public class BackupRepositoryDetachedException extends BackupServiceException {

    public BackupRepositoryDetachedException() {
        super();
    }

    public BackupRepositoryDetachedException(String message) {
        super(message);
    }

    public BackupRepositoryDetachedException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupRepositoryDetachedException(Throwable cause) {
        super(cause);
    }
}
