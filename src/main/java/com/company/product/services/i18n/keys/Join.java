package com.company.product.services.i18n.keys;

import com.company.product.services.i18n.Lang;

/**
 * Items joined with a separator when rendered; PrettyDate items are formatted in the reader's
 * language.
 */
public class Join {

	private final Iterable<Object> list;
	private final String separator;

	public Join(Iterable<Object> list, String separator) {
		this.list = list;
		this.separator = separator;
	}

	public Iterable<Object> getList() {
		return list;
	}

	public String getSeparator() {
		return separator;
	}

	@Override
	public String toString() {
		return Lang.getString(this);
	}
}
