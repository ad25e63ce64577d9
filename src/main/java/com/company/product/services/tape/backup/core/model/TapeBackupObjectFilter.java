package com.company.product.services.tape.backup.core.model;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.tape.backup.mining.dto.TapeBackupResultTransformer;

import java.lang.reflect.Field;

import org.joda.time.DateTime;

/**
 * Fields the tape backup grid filters and sorts on. Each constant names a field of the mined row
 * ({@link TapeBackupResultTransformer}); ENCRYPTION and PASSWORD are worked out per backup object
 * and checked after the rows are turned into DTOs.
 */
public enum TapeBackupObjectFilter implements BasicFilter {

	ID("id"),
	NAME("name"),
	HV_TYPE("hvType"),
	SOURCE_TYPE("sourceType"),
	TAPE_CARTRIDGE_COUNT("tapeCartridgeCount"),
	LOCATION_NAME("locationName"),
	SAVEPOINT_COUNT("savepointCount"),
	LAST_SAVEPOINT("lastSavepoint"),
	ENCRYPTION("encryption"),
	PASSWORD("password");

	private final String field;

	TapeBackupObjectFilter(String field) {
		this.field = field;
	}

	@Override
	public String getField() {
		return field;
	}

	/**
	 * Enum fields take the constant name, counts and ids a number, dates epoch milliseconds or an
	 * ISO-8601 text; ENCRYPTION and PASSWORD keep the text.
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public Object castValue(String value) throws NoSuchFieldException {
		if (this == ENCRYPTION || this == PASSWORD) {
			return value;
		}
		Field f = TapeBackupResultTransformer.class.getDeclaredField(field);
		Class<?> c = f.getType();
		if (Enum.class.isAssignableFrom(c)) {
			return Enum.valueOf((Class<? extends Enum>) c, value);
		} else if (c.equals(Long.class) || c.equals(long.class)) {
			return Long.valueOf(value);
		} else if (c.equals(DateTime.class)) {
			return value.matches("-?\\d+") ? new DateTime(Long.parseLong(value)) : DateTime.parse(value);
		}
		return value;
	}
}
