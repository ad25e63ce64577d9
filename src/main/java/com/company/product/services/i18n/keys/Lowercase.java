package com.company.product.services.i18n.keys;

import com.company.product.services.i18n.Lang;

/**
 * A key (a LangKey or a Capitalize) whose rendered text is put in lower case.
 */
public class Lowercase {

	private final Object key;

	public Lowercase(Object key) {
		this.key = key;
	}

	public Object getKey() {
		return key;
	}

	@Override
	public String toString() {
		return Lang.getString(this);
	}
}
