package com.company.product.utils.hibernate;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Reads typed values out of the {@code Object[]} rows that native SQL queries return. Databases
 * differ in the Java types they hand back for the same column (H2 gives Integer or Long where
 * PostgreSQL gives BigInteger or BigDecimal, booleans may come as numbers), so each accessor
 * converts whatever the driver returned; SQL NULL gives null.
 */
public final class DaoUtils {

	private DaoUtils() {
	}

	public static Long asLong(Object[] row, int index) {
		Object value = row[index];
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1L : 0L;
		}
		return new BigDecimal(value.toString().trim()).longValue();
	}

	public static Integer asInt(Object[] row, int index) {
		Object value = row[index];
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		return new BigDecimal(value.toString().trim()).intValue();
	}

	public static String asString(Object[] row, int index) {
		Object value = row[index];
		if (value == null) {
			return null;
		}
		if (value instanceof java.sql.Clob) {
			try {
				java.sql.Clob clob = (java.sql.Clob) value;
				return clob.getSubString(1, (int) clob.length());
			} catch (java.sql.SQLException e) {
				throw new IllegalStateException("Cannot read a CLOB value", e);
			}
		}
		if (value instanceof BigInteger || value instanceof BigDecimal) {
			return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		}
		return value.toString();
	}
}
