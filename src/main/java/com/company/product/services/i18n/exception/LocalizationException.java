/*
 * Exception with an optional I18nKey. The key constructors store the English rendering as the
 * plain message and keep the key, so getMessage stays English while getLocalizedMessage renders
 * the key again, in the current language, each time it is called.
 */
package com.company.product.services.i18n.exception;

import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * A failure whose message may be a key of the message bundle, so it can be shown in the reader's
 * language (getLocalizedMessage) and logged in English (getMessage).
 */
public class LocalizationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a copy made by Java serialization has a null key, and its getLocalizedMessage
	 * falls back to the stored English message.
	 */
	@N
	private final transient I18nKey messageKey;

	public LocalizationException() {
		super();
		this.messageKey = null;
	}

	public LocalizationException(String message) {
		super(message);
		this.messageKey = null;
	}

	public LocalizationException(Throwable cause) {
		super(cause);
		this.messageKey = null;
	}

	public LocalizationException(String message, Throwable cause) {
		super(message, cause);
		this.messageKey = null;
	}

	public LocalizationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.messageKey = null;
	}

	public LocalizationException(I18nKey messageKey) {
		// The English text is rendered once, here; a later change of language does not alter
		// getMessage.
		super(Lang.getEnglishString(messageKey));
		this.messageKey = messageKey;
	}

	public LocalizationException(I18nKey messageKey, Throwable cause) {
		super(Lang.getEnglishString(messageKey), cause);
		this.messageKey = messageKey;
	}

	@N
	public I18nKey getMessageKey() {
		return messageKey;
	}

	@Override
	public String getLocalizedMessage() {
		return messageKey != null ? Lang.getString(messageKey) : super.getLocalizedMessage();
	}
}
