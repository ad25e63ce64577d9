package com.company.product.api.services.settings;

import java.util.List;

/**
 * The console's access to the product settings: values are read and written by key, as text.
 */
public interface SettingsManagement {

	String getValue(String key) throws SettingsManagementException;

	/**
	 * One value per key, in key order.
	 */
	List<String> getValues(String... keys) throws SettingsManagementException;

	void setValue(String key, String value) throws SettingsManagementException;

	/**
	 * Pairs of key and value; nothing is written unless every pair may be written.
	 */
	void setValues(String... keyValuePairs) throws SettingsManagementException;
}
