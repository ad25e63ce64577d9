package com.company.product.services.i18n.keys;

import com.company.product.services.i18n.Lang;

/**
 * A key rendered after a fixed text (for instance a space, so an optional part of a sentence
 * brings its own separator).
 */
public class Prefix {

	private String text = "";
	private final I18nKey key;

	public Prefix(String text, I18nKey key) {
		this.text = text == null ? "" : text;
		this.key = key;
	}

	public String getText() {
		return text;
	}

	public Prefix setText(String text) {
		this.text = text == null ? "" : text;
		return this;
	}

	public I18nKey getKey() {
		return key;
	}

	@Override
	public String toString() {
		return Lang.getString(this);
	}
}
