package com.company.product.services.util.expert.localization.core;

import com.company.product.services.core.annotations.N;

/**
 * Localization module helpers.
 */
public final class ExpertLocalizationUtils {

	private ExpertLocalizationUtils() {
	}

	/**
	 * Whether the identifier names the built-in module.
	 */
	public static boolean isDefaultModule(@N String identifier) {
		return ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER.equals(identifier);
	}
}
