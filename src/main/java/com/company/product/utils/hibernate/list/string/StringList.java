package com.company.product.utils.hibernate.list.string;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type that keeps a {@code List<String>} in one text column, the items joined by
 * {@value #SEPARATOR} (for example the PERMISSIONS column of ROLES, which the updater's role changes
 * extend with {@code concat(PERMISSIONS, ';', ...)}). Empty items are dropped on reading; SQL NULL
 * reads as an empty list and an empty list is written as NULL.
 */
public class StringList implements UserType, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SEPARATOR = ";";

	/** Unbounded text: "longvarchar" in H2, "text" in PostgreSQL. */
	private static final int[] SQL_TYPES = { Types.LONGVARCHAR };

	@Override
	public int[] sqlTypes() {
		return SQL_TYPES.clone();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class<List> returnedClass() {
		return List.class;
	}

	@Override
	public boolean equals(Object x, Object y) throws HibernateException {
		return Objects.equals(x, y);
	}

	@Override
	public int hashCode(Object x) throws HibernateException {
		return Objects.hashCode(x);
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
			throws HibernateException, SQLException {
		return fromString(rs.getString(names[0]));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
			throws HibernateException, SQLException {
		String text = toString((List<String>) value);
		if (text == null) {
			st.setNull(index, Types.LONGVARCHAR);
		} else {
			st.setString(index, text);
		}
	}

	/**
	 * Splits the stored text into its items.
	 */
	public static List<String> fromString(String text) {
		List<String> result = new ArrayList<>();
		if (text == null || text.isEmpty()) {
			return result;
		}
		for (String item : text.split(SEPARATOR)) {
			if (!item.isEmpty()) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Joins the items into the stored text; null or empty lists give null.
	 */
	public static String toString(List<String> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String item : list) {
			if (item == null || item.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(item);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object deepCopy(Object value) throws HibernateException {
		return value == null ? null : new ArrayList<>((List<String>) value);
	}

	@Override
	public boolean isMutable() {
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Serializable disassemble(Object value) throws HibernateException {
		return toString((List<String>) value);
	}

	@Override
	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return fromString((String) cached);
	}

	@Override
	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return deepCopy(original);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StringList;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(SQL_TYPES);
	}
}
