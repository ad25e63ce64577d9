/*
 * Immutable key with its arguments, rendered through Lang and compared by the key and the contents
 * of the arguments.
 */
package com.company.product.services.i18n.keys;

import com.company.product.services.i18n.Lang;

import java.util.Arrays;

/**
 * A key of the server message bundle with its arguments.
 */
public record LangKey(String key, Object[] arguments) implements I18nKey {

	public LangKey(String key, Object[] arguments) {
		this.key = key;
		// Null becomes an empty array, so equals and hashCode never meet a null array.
		this.arguments = arguments == null ? new Object[0] : arguments;
	}

	@Override
	public String get(Object... renderedArguments) {
		// Uses the arguments passed in, which are already rendered, not the stored ones.
		return Lang.getRaw(key, false, renderedArguments);
	}

	@Override
	public String getEnglish(Object... renderedArguments) {
		return Lang.getRaw(key, true, renderedArguments);
	}

	/**
	 * The text in the current language.
	 */
	@Override
	public String toString() {
		return Lang.getString(this);
	}

	@Override
	public boolean equals(Object o) {
		// Default record equality would compare the array by reference; Arrays.equals compares its
		// elements one level deep.
		return o instanceof LangKey other && key.equals(other.key) && Arrays.equals(arguments, other.arguments);
	}

	@Override
	public int hashCode() {
		return 31 * key.hashCode() + Arrays.hashCode(arguments);
	}
}
