package com.company.product.services.i18n;

import java.util.Locale;

/**
 * Messages of remote deployment (transporter installation over SSH/WinRM), kept in the bundle
 * "i18n/remote-deploy" and falling back to the server bundle, in the current language.
 */
public final class LangRemoteDeploy {

	public static final String BUNDLE = "i18n/remote-deploy";

	private LangRemoteDeploy() {
	}

	public static String get(String key, Object... arguments) {
		Locale locale = Lang.getCurrentLocale();
		String pattern = Lang.lookup(BUNDLE, key, locale);
		if (pattern == null) {
			pattern = Lang.lookup(Lang.BUNDLE, key, locale);
		}
		return Lang.format(key, pattern, locale, Lang.renderArguments(arguments, false));
	}
}
