package com.company.product.services.util.expert.syslog.core.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * An event as the JSON style of the syslog integration writes it.
 */
@Getter
@ToString
@AllArgsConstructor
public class SyslogEntry {

	private final String name;
	private final String tenant;
	private final String login;
	private final String title;
	private final String description;
}
