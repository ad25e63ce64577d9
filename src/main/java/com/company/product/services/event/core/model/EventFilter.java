package com.company.product.services.event.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The fields the event list can be filtered and sorted on. TEXT searches title and description;
 * INITIATEDBY is the user who triggered the event (sorted by login).
 */
public enum EventFilter implements BasicFilter {

	ID("id"),
	NAME("name"),
	SEVERITY("severity"),
	TYPE("type"),
	SOURCE("source"),
	TITLE("title"),
	DESCRIPTION("description"),
	TEXT("text"),
	ADDED("added"),
	UPDATED("updated"),
	INITIATEDBY("triggeredByUserId"),
	DISMISSED("dismissed"),
	JOB("jobId"),
	JOB_EXECUTION("jobExecutionId"),
	LPARAM("lParam"),
	RPARAM("rParam");

	private static final Map<String, String> SORTABLE_MAP;

	static {
		Map<String, String> m = new HashMap<>();
		for (EventFilter f : values()) {
			if (f != TEXT) {
				m.put(f.name().toLowerCase(), f.field);
				m.put(f.field.toLowerCase(), f.field);
			}
		}
		SORTABLE_MAP = Collections.unmodifiableMap(m);
	}

	private final String field;

	EventFilter(String field) {
		this.field = field;
	}

	@Override
	public String getField() {
		return field;
	}

	/**
	 * Sort names the client may ask for (lower case) to the Event property to sort on.
	 */
	public static Map<String, String> getSortableMap() {
		return SORTABLE_MAP;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Object castValue(String value) throws NoSuchFieldException {
		if (this == TEXT) {
			return value;
		}
		Field f = Event.class.getDeclaredField(field);
		Class<?> c = f.getType();
		if (Enum.class.isAssignableFrom(c)) {
			return Enum.valueOf((Class<? extends Enum>) c, value);
		} else if (c.equals(Long.class) || c.equals(long.class)) {
			return Long.valueOf(value);
		} else if (c.equals(Integer.class) || c.equals(int.class)) {
			return Integer.valueOf(value);
		} else if (c.equals(Boolean.class) || c.equals(boolean.class)) {
			return Boolean.valueOf(value);
		} else if (c.equals(org.joda.time.DateTime.class)) {
			return new org.joda.time.DateTime(Long.parseLong(value));
		}
		return value;
	}
}
