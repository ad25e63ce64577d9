package com.company.product.services.settings;

import com.company.product.services.core.annotations.N;

/**
 * The installation's own settings, kept in a file under "userdata" beside the database (database
 * connection and encryption key, ports, product mode), readable before the database is open.
 */
public interface UserdataSettingsService {

	@N
	String getValue(String key);

	void setValue(String key, @N String value);

	@N
	Integer getIntegerValue(String key, @N Integer defaultValue);

	@N
	Boolean getBooleanValue(String key, @N Boolean defaultValue);

	void removeSettings(String... keys);
}
