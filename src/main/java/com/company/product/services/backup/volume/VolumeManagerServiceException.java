package com.company.product.services.backup.volume;

/**
 * Checked failure of the repository volume manager (volume info, resize, mount).
 */
public class VolumeManagerServiceException extends Exception {

    public VolumeManagerServiceException() {
        super();
    }

    public VolumeManagerServiceException(String message) {
        super(message);
    }

    public VolumeManagerServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public VolumeManagerServiceException(Throwable cause) {
        super(cause);
    }
}
