/*
 * Reads the current tenant's clock, date, first-day-of-week and decimal-symbol formats and its
 * default time zone from SettingsService, and packs them into one SystemFormatsInfo. Each enum
 * setting is read with its enum class and a product default from CommonUtils, so a missing or
 * unreadable value yields that default. Nothing is cached here, so every call reads the settings
 * again.
 */
package com.company.product.services.i18n.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.CommonUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The date, time and number formats and the default time zone of the current tenant, from its
 * settings (the product defaults where a setting is missing or unreadable).
 */
@Service
public class SystemFormatsResolver implements TenantLifecycleAware {

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * Builds a new SystemFormatsInfo on every call, so callers never share one instance.
	 */
	public SystemFormatsInfo getSystemFormatsInfo() {
		// The default time zone falls back to the marker AUTOMATIC_DETECTION, which is not a zone
		// id; TimezoneManagementService.detectTimezone gives the server zone that stands for it.
		return new SystemFormatsInfo()
				.setClockFormat(settingsService.getEnumValue(SettingsConstants.SYSTEM_CLOCK_FORMAT, CommonUtils.getDefaultClockFormat(), CommonConstants.CLOCK_FORMAT.class))
				.setShortDateFormat(settingsService.getEnumValue(SettingsConstants.SYSTEM_SHORT_DATE_FORMAT, CommonUtils.getDefaultShortDateFormat(), CommonConstants.SHORT_DATE_FORMAT.class))
				.setLongDateFormat(settingsService.getEnumValue(SettingsConstants.SYSTEM_LONG_DATE_FORMAT, CommonUtils.getDefaultLongDateFormat(), CommonConstants.LONG_DATE_FORMAT.class))
				.setFirstDayOfWeek(settingsService.getEnumValue(SettingsConstants.SYSTEM_FIRST_DAY_OF_WEEK, CommonUtils.getDefaultFirstDayOfWeek(), CommonConstants.FIRST_DAY_OF_WEEK.class))
				.setDecimalSymbol(settingsService.getEnumValue(SettingsConstants.SYSTEM_DECIMAL_SYMBOL, CommonUtils.getDefaultDecimalSymbol(), CommonConstants.DECIMAL_SYMBOL.class))
				.setDefaultTimezone(settingsService.getStringValue(SettingsConstants.SYSTEM_DEFAULT_TIMEZONE, "AUTOMATIC_DETECTION"));
	}
}
