package com.company.product.services.util.expert.localization.core;

/**
 * A localization module could not be read, written, exported or imported.
 */
public class ExpertLocalizationServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpertLocalizationServiceException(String message) {
		super(message);
	}

	public ExpertLocalizationServiceException(Throwable cause) {
		super(cause);
	}
}
