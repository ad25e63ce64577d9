package com.company.product.services.i18n.keys;

import com.company.product.services.i18n.Lang;

import org.joda.time.DateTime;

/**
 * A date rendered with the format of the reader's language (format) or the English one
 * (formatEnglish).
 */
public class PrettyDate {

	private final DateTime date;
	private final String format;
	private final String formatEnglish;

	public PrettyDate(DateTime date, String format, String formatEnglish) {
		this.date = date;
		this.format = format;
		this.formatEnglish = formatEnglish;
	}

	public DateTime getDate() {
		return date;
	}

	public String getFormat() {
		return format;
	}

	public String getFormatEnglish() {
		return formatEnglish;
	}

	@Override
	public String toString() {
		return Lang.getString(this);
	}
}
