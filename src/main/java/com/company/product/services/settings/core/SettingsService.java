package com.company.product.services.settings.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.settings.core.model.SettingInfo;
import com.company.product.services.settings.core.model.SettingMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Fallback;
import org.springframework.stereotype.Service;

/**
 * The product settings of the current tenant (bean "SettingsService"): text values by name, stored
 * in the SETTINGS table, with the defaults of SettingsConstants for names never written. Typed
 * getters convert the text; a value that does not convert gives the default. Writing a value
 * that differs from the stored one raises a SettingChangedEvent (setValueSilent does not).
 * <p>
 * The bean "UserSettingsService" (the nested UserSettings class) works the same way on the
 * settings each user has for himself, with the user passed first.
 */
@Service("SettingsService")
public class SettingsService implements TenantLifecycleAware {

	private static final Logger LOG = LogManager.getLogger("Main");

	@Autowired
	protected GenericResolver gr;

	@Autowired
	@Lazy
	protected EventService eventService;

	/**
	 * The per-user settings (bean "UserSettingsService").
	 */
	@Service("UserSettingsService")
	@Fallback // asked for by name only; a plain SettingsService field gets the product settings
	public static class UserSettings extends SettingsService {

		@Override
		protected Map<String, SettingMetadata> defaults() {
			return SettingsConstants.defaultUserSettingsMap;
		}

		@Override
		public void tenantEnable(TenantLifecycleRequest request) {
			// user settings need no start-up work
		}
	}

	/**
	 * The metadata (with default values) of the names this service knows.
	 */
	protected Map<String, SettingMetadata> defaults() {
		return SettingsConstants.defaultSettingsMap;
	}

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		if (request.isMasterTenant()) {
			Lang.setCurrentLanguage(getValue(SettingsConstants.SYSTEM_LANG));
		}
	}

	// ---------------------------------------------------------------- reading

	@N
	public String getValue(String name) throws SettingServiceException {
		return getValue(null, name);
	}

	/**
	 * The user's value of a setting (null user: the product-wide one), or its default.
	 */
	@N
	public String getValue(@N Identifiable user, String name) throws SettingServiceException {
		SettingInfo stored = find(userId(user), name);
		if (stored != null) {
			return stored.getValue();
		}
		return getDefaultValue(name);
	}

	/**
	 * One value per name, in the order of the names.
	 */
	public List<String> getValues(String... names) throws SettingServiceException {
		List<String> values = new ArrayList<>();
		for (String name : names) {
			values.add(getValue(name));
		}
		return values;
	}

	/**
	 * The stored settings of users with this name and value.
	 */
	public List<SettingInfo> getSettings(String name, String value) throws SettingServiceException {
		List<SettingInfo> result = new ArrayList<>();
		try {
			for (SettingInfo info : gr.getMultipleByAttribute(SettingInfo.class, Restriction.asc("id"), "name", name, "value", value)) {
				if (info.getUserId() != null) {
					result.add(info);
				}
			}
		} catch (RuntimeException e) {
			throw new SettingServiceException("cannot read setting " + name, e);
		}
		return result;
	}

	@N
	public String getDefaultValue(String name) {
		SettingMetadata metadata = defaults().get(name);
		if (metadata == null) {
			metadata = SettingsConstants.defaultExpertSettingsMap.get(name);
		}
		if (metadata == null || metadata.getDefaultValue() == null) {
			return null;
		}
		Object value = metadata.getDefaultValue();
		return value instanceof Enum<?> e ? e.name() : String.valueOf(value);
	}

	@N
	public Boolean getDefaultBooleanValue(String name) {
		String value = getDefaultValue(name);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	@N
	public String getStringValue(String name, @N String defaultValue) throws SettingServiceException {
		String value = getValue(name);
		return value == null ? defaultValue : value;
	}

	@N
	public Boolean getBooleanValue(String name) throws SettingServiceException {
		return getBooleanValue(name, null);
	}

	@N
	public Boolean getBooleanValue(String name, @N Boolean defaultValue) throws SettingServiceException {
		String value = getValue(name);
		return StringUtils.isBlank(value) ? defaultValue : Boolean.valueOf(value.trim());
	}

	@N
	public Integer getIntegerValue(String name) throws SettingServiceException {
		return getIntegerValue(name, null);
	}

	@N
	public Integer getIntegerValue(String name, @N Integer defaultValue) throws SettingServiceException {
		String value = getValue(name);
		try {
			return StringUtils.isBlank(value) ? defaultValue : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			LOG.warn("Setting " + name + " is not an integer: " + value);
			return defaultValue;
		}
	}

	@N
	public Long getLongValue(String name) throws SettingServiceException {
		return getLongValue(name, null);
	}

	@N
	public Long getLongValue(String name, @N Long defaultValue) throws SettingServiceException {
		String value = getValue(name);
		try {
			return StringUtils.isBlank(value) ? defaultValue : Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			LOG.warn("Setting " + name + " is not a number: " + value);
			return defaultValue;
		}
	}

	@N
	public Float getFloatValue(String name, @N Float defaultValue) throws SettingServiceException {
		String value = getValue(name);
		try {
			return StringUtils.isBlank(value) ? defaultValue : Float.valueOf(value.trim());
		} catch (NumberFormatException e) {
			LOG.warn("Setting " + name + " is not a number: " + value);
			return defaultValue;
		}
	}

	@N
	public <E extends Enum<E>> E getEnumValue(String name, @N E defaultValue, Class<E> enumClass) throws SettingServiceException {
		String value = getValue(name);
		if (StringUtils.isBlank(value)) {
			return defaultValue;
		}
		try {
			return Enum.valueOf(enumClass, value.trim());
		} catch (IllegalArgumentException e) {
			LOG.warn("Setting " + name + " is not a " + enumClass.getSimpleName() + ": " + value);
			return defaultValue;
		}
	}

	// ---------------------------------------------------------------- writing

	public void setValue(String name, @N String value) throws SettingServiceException {
		write(null, name, value, true);
	}

	/**
	 * Writes without raising a SettingChangedEvent.
	 */
	public void setValueSilent(String name, @N String value) throws SettingServiceException {
		write(null, name, value, false);
	}

	/**
	 * Pairs of name and value; an odd trailing name is written with a null value.
	 */
	public void setValues(String... nameValuePairs) throws SettingServiceException {
		setValues(null, nameValuePairs);
	}

	public void setValues(@N Identifiable user, String... nameValuePairs) throws SettingServiceException {
		for (int i = 0; i < nameValuePairs.length; i += 2) {
			write(user, nameValuePairs[i], i + 1 < nameValuePairs.length ? nameValuePairs[i + 1] : null, true);
		}
	}

	/**
	 * Removes the stored value, so the default applies again.
	 */
	public void removeValue(String name) throws SettingServiceException {
		try {
			gr.writeInNew(() -> gr.removeByAttribute(SettingInfo.class, null, "name", name, "userId", null));
		} catch (Exception e) {
			throw new SettingServiceException("cannot remove setting " + name, e);
		}
	}

	private void write(@N Identifiable user, String name, @N String value, boolean notify) throws SettingServiceException {
		Long userId = userId(user);
		String[] oldValue = new String[1];
		try {
			gr.writeInNew(() -> {
				SettingInfo stored = find(userId, name);
				if (stored == null) {
					oldValue[0] = getDefaultValue(name);
					gr.save(new SettingInfo().setName(name).setValue(value).setUserId(userId));
				} else {
					oldValue[0] = stored.getValue();
					stored.setValue(value);
					gr.save(stored);
				}
			});
		} catch (Exception e) {
			throw new SettingServiceException("cannot write setting " + name, e);
		}
		if (SettingsConstants.SYSTEM_LANG.equals(name) && userId == null) {
			Lang.setCurrentLanguage(value);
		}
		if (notify && !Objects.equals(oldValue[0], value)) {
			eventService.eventInfo(EventConstants.SOURCE.SETTINGS, new SettingChangedEvent(name, oldValue[0], value, userId));
		}
	}

	@N
	private SettingInfo find(@N Long userId, String name) throws SettingServiceException {
		try {
			return gr.getSingleByAttribute(SettingInfo.class, Restriction.desc("id").max(1), "name", name, "userId", userId);
		} catch (RuntimeException e) {
			throw new SettingServiceException("cannot read setting " + name, e);
		}
	}

	@N
	private static Long userId(@N Identifiable user) {
		return user == null ? null : user.getId();
	}
}
