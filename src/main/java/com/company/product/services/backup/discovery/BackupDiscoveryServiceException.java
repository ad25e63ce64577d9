package com.company.product.services.backup.discovery;

/**
 * Checked failure of a repository discovery call (plugin reply, destroy of savepoints).
 */
public class BackupDiscoveryServiceException extends Exception {

    public BackupDiscoveryServiceException() {
        super();
    }

    public BackupDiscoveryServiceException(String message) {
        super(message);
    }

    public BackupDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
