package com.company.product.services.util.identity;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Hands out running numbers per item type (for default names such as "user 7"), kept in the
 * settings of the current tenant so they keep counting after a restart.
 */
@Service
public class IdentityService {

	private static final String SETTING_PREFIX = "system.identity.next.";

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * The next number of the type (1 for the first), counted up for the next call.
	 */
	public synchronized long getNextAndIncrease(HasTypeId type) {
		String name = SETTING_PREFIX + type.getTypeName().toLowerCase();
		Long next = settingsService.getLongValue(name, 1L);
		long value = next == null || next < 1 ? 1L : next;
		settingsService.setValueSilent(name, String.valueOf(value + 1));
		return value;
	}
}
