package com.company.product.services.i18n;

import java.util.Locale;

/**
 * Messages of the platform components (scheduler, task pool and other background services),
 * kept in the bundle "i18n/platform" and falling back to the server bundle. Always English: these
 * texts go to the logs.
 */
public final class LangPlatformComponents {

	public static final String BUNDLE = "i18n/platform";

	private LangPlatformComponents() {
	}

	public static String get(String key, Object... arguments) {
		String pattern = Lang.lookup(BUNDLE, key, Locale.ENGLISH);
		if (pattern == null) {
			pattern = Lang.lookup(Lang.BUNDLE, key, Locale.ENGLISH);
		}
		return Lang.format(key, pattern, Locale.ENGLISH, Lang.renderArguments(arguments, true));
	}
}
