package com.company.product.services.util.expert.syslog.core;

import com.cloudbees.syslog.MessageFormat;

/**
 * Choices of the syslog integration (events sent to a syslog server).
 */
public final class SyslogIntegrationConstants {

	private SyslogIntegrationConstants() {
	}

	public enum TRANSPORT {
		UDP,
		TCP,
		TLS
	}

	/**
	 * How the event is written in the message: a sentence, or a JSON object.
	 */
	public enum STYLE {
		TEXT,
		JSON
	}

	public static final MessageFormat DEFAULT_MESSAGE_FORMAT = MessageFormat.RFC_5424;
	public static final STYLE DEFAULT_MESSAGE_STYLE = STYLE.TEXT;
}
