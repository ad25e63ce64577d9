/*
 * Carries a localization key and its parameters as a notification hint. getText returns only the
 * raw key, while the parameters stay available through getParams.
 */
package com.company.product.api.plugin.factory.services.notification.hints;

import java.util.Arrays;

/**
 * A text given by its localization key and parameters.
 */
public class LocalizedStringHint implements Hint {

	private final String key;
	private final Object[] params;

	public LocalizedStringHint(final String key, final Object... params) {
		this.key = key;
		// The varargs array is stored as given, so a caller that passes an explicit array and
		// changes it later also changes this hint.
		this.params = params;
	}

	public static LocalizedStringHint of(final String key, final Object... params) {
		return new LocalizedStringHint(key, params);
	}

	public String getKey() {
		return key;
	}

	public Object[] getParams() {
		return params;
	}

	@Override
	public String getText() {
		return key;
	}

	@Override
	public String toString() {
		return "LocalizedStringHint{" + key + ", " + Arrays.toString(params) + '}';
	}
}
