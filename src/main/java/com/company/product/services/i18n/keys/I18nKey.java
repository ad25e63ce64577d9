package com.company.product.services.i18n.keys;

/**
 * A message that is rendered late, in the language of whoever reads it: a key of the message
 * bundle and its arguments. Arguments may themselves be keys (or the wrappers of this package);
 * they are rendered in the same language as the outer key.
 */
public interface I18nKey {

	String key();

	Object[] arguments();

	/**
	 * Renders the key in the current language with the given (already rendered) arguments.
	 */
	String get(Object... renderedArguments);

	/**
	 * Renders the key in English with the given (already rendered) arguments.
	 */
	String getEnglish(Object... renderedArguments);

	/**
	 * The whole key rendered in English (arguments included).
	 */
	default String toEnglishString() {
		return com.company.product.services.i18n.Lang.getEnglishString(this);
	}
}
