/*
 * Wraps one literal string as a notification hint whose text is the value itself, unchanged. A
 * null value stays null from getText.
 */
package com.company.product.api.plugin.factory.services.notification.hints;


/**
 * A literal text (an object name, a reason).
 */
public class StringHint implements Hint {

	private final String value;

	public StringHint(final String value) {
		this.value = value;
	}

	public static StringHint of(final String value) {
		return new StringHint(value);
	}

	public String getValue() {
		return value;
	}

	@Override
	public String getText() {
		return value;
	}

	@Override
	public String toString() {
		return "StringHint{" + value + '}';
	}
}
