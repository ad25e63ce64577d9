/*
 * Passes each plugin text lookup straight to Lang.get with the same key and parameters, so plugins
 * get the product's own texts.
 */
package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.services.i18n.Lang;

/**
 * Plugin texts from the product's message bundle.
 */
public class LocalizationServiceImpl implements LocalizationService {

	@Override
	public String get(final String key, final Object... params) {
		return Lang.get(key, params);
	}
}
