package com.company.product.services.event;

/**
 * Severity and kind of the events the platform records.
 */
public final class PlatformEventConstants {

	private PlatformEventConstants() {
	}

	/**
	 * Ordered from the least to the most severe.
	 */
	public enum SEVERITY {
		DEBUG,
		INFO,
		WARNING,
		ERROR
	}

	/**
	 * An EVENT is a record of something that happened; an ALARM stays until it is dismissed or
	 * cleared, and is shown as needing attention.
	 */
	public enum TYPE {
		EVENT,
		ALARM
	}
}
