package com.company.product.services.i18n.keys;

import com.company.product.services.i18n.Lang;

/**
 * A key whose rendered text starts with a capital letter.
 */
public class Capitalize {

	private final I18nKey key;

	public Capitalize(I18nKey key) {
		this.key = key;
	}

	public I18nKey getKey() {
		return key;
	}

	@Override
	public String toString() {
		return Lang.getString(this);
	}
}
