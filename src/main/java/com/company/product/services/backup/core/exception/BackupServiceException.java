package com.company.product.services.backup.core.exception;

/**
 * Checked failure of the backup service and its repository operations. A silent exception has
 * already been reported (event or alarm) by the code that raised it, so callers do not report it
 * again.
 */
public class BackupServiceException extends Exception {

    private boolean silent;

    /**
     * Text of the repository's own reply (its alert), for callers that show it instead of the
     * exception message; null when the failure did not come from a repository reply.
     */
    private String repositoryAlertText;

    public BackupServiceException() {
        super();
    }

    public BackupServiceException(String message) {
        super(message);
    }

    public BackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupServiceException(Throwable cause) {
        super(cause);
    }

    public boolean isSilent() {
        return silent;
    }

    public BackupServiceException setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public String getRepositoryAlertText() {
        return repositoryAlertText;
    }

    public BackupServiceException setRepositoryAlertText(String repositoryAlertText) {
        this.repositoryAlertText = repositoryAlertText;
        return this;
    }
}
