package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.tape.device.core.model.Drive;

/**
 * The drive reports that it needs a cleaning cartridge before it can be used again.
 */
public class TapeDriveRequireCleaningException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient Drive drive;

	public TapeDriveRequireCleaningException(String message, Drive drive) {
		super(message);
		this.drive = drive;
	}

	public TapeDriveRequireCleaningException(String message, Drive drive, Throwable cause) {
		super(message, cause);
		this.drive = drive;
	}

	/**
	 * The drive to clean: a standalone drive or a drive of a library.
	 */
	public Drive getDrive() {
		return drive;
	}
}
