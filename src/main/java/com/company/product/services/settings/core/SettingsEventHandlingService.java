package com.company.product.services.settings.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.settings.core.model.SettingMetadata;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps a trace of setting changes: every SettingChangedEvent (product-wide or a user's own
 * setting) is written to the main log with its old and new value, so a changed behaviour can be
 * traced back to the setting that caused it. Values of password settings are never written.
 * Takes part in the tenant life cycle so that it is ready with the tenant.
 */
@Service("settingsEventHandlingService")
public class SettingsEventHandlingService implements TenantLifecycleAware {

	private static final Logger LOG = LogManager.getLogger("Main");

	static final String HIDDEN_VALUE = "******";

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@PostConstruct
	private void init() {
		alerter.addListenersForInstance(this);
	}

	@EventListener
	private void onSettingChanged(SettingChangedEvent event) {
		try {
			boolean password = isPassword(event.getName(), event.getUserId() != null);
			String oldValue = password ? HIDDEN_VALUE : event.getOldValue();
			String newValue = password ? HIDDEN_VALUE : event.getNewValue();
			if (event.getUserId() == null) {
				LOG.info("Setting changed in tenant " + MultitenancyInfoService.getTenantIdentifier() + ": " + event.getName()
						+ " '" + oldValue + "' -> '" + newValue + "'");
			} else {
				LOG.info("User setting changed in tenant " + MultitenancyInfoService.getTenantIdentifier() + " for user "
						+ event.getUserId() + ": " + event.getName() + " '" + oldValue + "' -> '" + newValue + "'");
			}
		} catch (Throwable t) {
			// a trace must never disturb the change itself
			alerter.error(t);
		}
	}

	/**
	 * Whether the named setting holds a secret, by the metadata of the user, product or expert
	 * settings.
	 */
	static boolean isPassword(String name, boolean userSetting) {
		SettingMetadata metadata = userSetting ? SettingsConstants.defaultUserSettingsMap.get(name) : null;
		if (metadata == null) {
			metadata = SettingsConstants.defaultSettingsMap.get(name);
		}
		if (metadata == null) {
			metadata = SettingsConstants.defaultExpertSettingsMap.get(name);
		}
		return metadata != null && metadata.isPassword() || looksSecret(name);
	}

	/**
	 * Names not described by any metadata are judged by their wording.
	 */
	private static boolean looksSecret(@N String name) {
		if (name == null) {
			return false;
		}
		String lower = name.toLowerCase();
		return lower.contains("password") || lower.endsWith(".pass") || lower.contains("secret") || lower.contains("token");
	}
}
