/*
 * Exception for a failed transporter choice, built from fixed text, a cause or an I18nKey; each
 * constructor hands its arguments unchanged to the matching LocalizationException constructor.
 */
package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

public class TransporterSelectionException extends LocalizationException {
	public TransporterSelectionException() {
		super();
	}

	public TransporterSelectionException(String message) {
		super(message);
	}

	public TransporterSelectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public TransporterSelectionException(Throwable cause) {
		super(cause);
	}

	public TransporterSelectionException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * Takes a localization key instead of fixed text, leaving how the message is rendered to
	 * LocalizationException.
	 */
	public TransporterSelectionException(I18nKey messageKey) {
		super(messageKey);
	}

	public TransporterSelectionException(I18nKey messageKey, Throwable cause) {
		super(messageKey, cause);
	}
}
