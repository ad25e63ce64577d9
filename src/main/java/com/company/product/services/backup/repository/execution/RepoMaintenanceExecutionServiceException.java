/*
 * Checked exception that callers must catch or declare; its constructors only forward a message, a
 * cause, both or neither to Exception, so it holds nothing beyond what Exception holds.
 */
package com.company.product.services.backup.repository.execution;

/**
 * Checked failure of the repository maintenance execution records service.
 */
public class RepoMaintenanceExecutionServiceException extends Exception {

    public RepoMaintenanceExecutionServiceException() {
        super();
    }

    public RepoMaintenanceExecutionServiceException(String message) {
        super(message);
    }

    public RepoMaintenanceExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepoMaintenanceExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
