package com.company.product.services.notification.message.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The mail addresses notifications go to by default. The mail configuration is kept by the
 * master tenant, so its settings are read whatever tenant asks.
 */
@Service
public class MessageNotificationSettingsResolver implements TenantLifecycleAware {

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * The configured recipient ("to") address, or the sender ("from") address when no recipient is
	 * set; null when neither is configured.
	 */
	@N
	public String getDefaultAddress() throws Exception {
		return new RunAsClosure() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> T execute() throws Exception {
				String to = settingsService.getValue(SettingsConstants.SYSTEM_EMAIL_TO);
				if (!StringUtils.isEmpty(to)) {
					return (T) to.trim();
				}
				String from = settingsService.getValue(SettingsConstants.SYSTEM_EMAIL_FROM);
				return (T) (!StringUtils.isEmpty(from) ? from.trim() : null);
			}
		}.runAsMasterSystem();
	}
}
