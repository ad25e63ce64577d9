package com.company.product.services.i18n.keys;

import com.company.product.services.i18n.Lang;

/**
 * A key whose rendered text loses its trailing dots, for use inside another sentence.
 */
public class RemoveLastDots {

	private final I18nKey key;

	public RemoveLastDots(I18nKey key) {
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
