package com.company.product.services.i18n.core;

import java.util.TimeZone;

import org.springframework.stereotype.Service;

/**
 * Time zone helpers: the zone the server runs in stands for "automatic detection".
 */
@Service
public class TimezoneManagementService {

	/**
	 * The time zone id of this server (for instance "Europe/Berlin").
	 */
	public String detectTimezone() {
		return TimeZone.getDefault().getID();
	}
}
