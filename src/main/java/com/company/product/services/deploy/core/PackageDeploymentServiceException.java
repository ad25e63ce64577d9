package com.company.product.services.deploy.core;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Deploying, detecting or removing a package on a remote host failed. When the installer ran and failed, the
 * exception carries its exit code.
 */
public class PackageDeploymentServiceException extends LocalizationException {

    /**
     * Exit code of an installer that found no exit code to report.
     */
    public static final int NO_EXIT_CODE = -1;

    /**
     * Exit code of the installer when the host has not enough free disk space (ENOSPC).
     */
    public static final int NOT_ENOUGH_SPACE_EXIT_CODE = 28;

    /**
     * Exit code of the installer when the folder it mounts its image on is not empty (ENOTEMPTY).
     */
    public static final int MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE = 39;

    private final int exitCode;

    public PackageDeploymentServiceException() {
        super();
        this.exitCode = NO_EXIT_CODE;
    }

    public PackageDeploymentServiceException(String message) {
        super(message);
        this.exitCode = NO_EXIT_CODE;
    }

    public PackageDeploymentServiceException(String message, int exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public PackageDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
        this.exitCode = NO_EXIT_CODE;
    }

    public PackageDeploymentServiceException(Throwable cause) {
        super(cause);
        this.exitCode = NO_EXIT_CODE;
    }

    public PackageDeploymentServiceException(I18nKey messageKey) {
        super(messageKey);
        this.exitCode = NO_EXIT_CODE;
    }

    public PackageDeploymentServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
        this.exitCode = NO_EXIT_CODE;
    }

    public int getExitCode() {
        return exitCode;
    }
}
