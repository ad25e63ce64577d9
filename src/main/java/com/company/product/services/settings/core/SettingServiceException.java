package com.company.product.services.settings.core;

/**
 * A setting could not be read, written or accessed (unchecked, as settings are read everywhere).
 */
public class SettingServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SettingServiceException(String message) {
		super(message);
	}

	public SettingServiceException(Throwable cause) {
		super(cause);
	}

	public SettingServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
