package com.company.product.services.settings.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * A setting got a new value (for a user's own setting, userId names the user). Only dispatched to
 * listeners, never stored or shown.
 */
@EventObject(uuid = "3D1C5E2B7A8F4B60A9E4C71D2F0B8E11", id = "setting.changed", isTransient = true, isSilent = true)
public class SettingChangedEvent implements BasicEvent {

	private final String name;
	@N
	private final String oldValue;
	@N
	private final String newValue;
	@N
	private final Long userId;

	public SettingChangedEvent(String name, @N String oldValue, @N String newValue, @N Long userId) {
		this.name = name;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public Long getUserId() {
		return userId;
	}

	/**
	 * Whether the change is of the named setting.
	 */
	public boolean is(String settingName) {
		return name.equals(settingName);
	}

	@Override
	public String toEnglishString() {
		return "SettingChangedEvent{name='" + name + "', userId=" + userId + "}";
	}
}
