package com.company.product.api.plugin.factory.services.localization;


/**
 * Localized texts for plugin messages.
 */
public interface LocalizationService {

	/**
	 * Text of the key with its {0}.. parameters filled in; the key itself when unknown.
	 */
	String get(String key, Object... params);
}
