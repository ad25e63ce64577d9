/*
 * Maps a Joda DateTime to one BIGINT column of epoch milliseconds for Hibernate, so only the
 * instant is stored and the zone is not kept. nullSafeSet writes getMillis() or SQL NULL, and
 * nullSafeGet builds a DateTime back from the long. The cache path through disassemble and
 * assemble uses the same Long form. Values are treated as immutable, so deepCopy and replace
 * return the same object.
 */
package com.company.product.utils.hibernate.date;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;
import org.joda.time.DateTime;

/**
 * Hibernate type that stores a Joda {@link DateTime} as a BIGINT column of epoch milliseconds
 * (UTC). Reading gives a DateTime in the JVM's default zone; SQL NULL maps to null.
 */
public class PersistentDateTimeAsMillisLong implements UserType, Serializable {

	private static final long serialVersionUID = 1L;

	private static final int[] SQL_TYPES = { Types.BIGINT };

	@Override
	public int[] sqlTypes() {
		// Cloned so that a caller cannot change the shared array that the column types are read
		// from.
		return SQL_TYPES.clone();
	}

	@Override
	public Class<DateTime> returnedClass() {
		return DateTime.class;
	}

	@Override
	public boolean equals(Object x, Object y) throws HibernateException {
		if (x == y) {
			return true;
		}
		if (x == null || y == null) {
			return false;
		}
		// Two values are equal when they denote the same instant, whatever their zones.
		return ((DateTime) x).getMillis() == ((DateTime) y).getMillis();
	}

	@Override
	public int hashCode(Object x) throws HibernateException {
		// Hashes only the millis, which matches equals(x, y): two DateTimes for one instant in
		// different zones give the same hash.
		return x == null ? 0 : Long.hashCode(((DateTime) x).getMillis());
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
			throws HibernateException, SQLException {
		long millis = rs.getLong(names[0]);
		// getLong returns 0 for SQL NULL, so wasNull is what tells a NULL apart from a stored 0,
		// the epoch instant itself.
		if (rs.wasNull()) {
			return null;
		}
		return new DateTime(millis);
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
			throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.BIGINT);
		} else {
			st.setLong(index, ((DateTime) value).getMillis());
		}
	}

	@Override
	public Object deepCopy(Object value) throws HibernateException {
		// DateTime is immutable.
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(Object value) throws HibernateException {
		// The boxed Long is what assemble receives later; assemble reads it through Number, so any
		// numeric Serializable is accepted.
		return value == null ? null : ((DateTime) value).getMillis();
	}

	@Override
	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return cached == null ? null : new DateTime(((Number) cached).longValue());
	}

	@Override
	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return original;
	}

	@Override
	public boolean equals(Object obj) {
		// Instances carry no state, so any two are equal, and hashCode hashes only the class name
		// to agree with this.
		return obj instanceof PersistentDateTimeAsMillisLong;
	}

	@Override
	public int hashCode() {
		return Objects.hash(PersistentDateTimeAsMillisLong.class.getName());
	}
}
