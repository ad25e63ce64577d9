package com.company.product.utils.hibernate.encryption;

import com.company.product.PlatformConstants;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type for secrets: the Java side is a plain {@link String}, the column holds its
 * encrypted UTF-8 bytes (VARBINARY of no fixed length in H2, BYTEA in PostgreSQL), so that a private
 * key or a tenant inventory of several kilobytes fits. The password comes from the system property
 * "database.encryption.key", which {@link CommonUtils#setupDatabaseEncryptionPassword()} fills from
 * the userdata settings; the salt is {@link PlatformConstants#DATABASE_ENCRYPTION_SALT}.
 */
public class EncryptedString implements UserType, Serializable {

	private static final long serialVersionUID = 1L;

	/** The system property holding the decoded database encryption password. */
	public static final String ENCRYPTION_KEY_PROPERTY = "database.encryption.key";

	/** The cipher the product's database encryption uses (as in InsertProductConfiguration). */
	public static final String ALGORITHM = "PBEWithSHA256And256BitAES-CBC-BC";

	private static final int[] SQL_TYPES = { Types.LONGVARBINARY };

	@Override
	public int[] sqlTypes() {
		return SQL_TYPES.clone();
	}

	@Override
	public Class<String> returnedClass() {
		return String.class;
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
		byte[] encrypted = rs.getBytes(names[0]);
		if (rs.wasNull() || encrypted == null) {
			return null;
		}
		return decrypt(encrypted);
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
			throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.VARBINARY);
		} else {
			st.setBytes(index, encrypt((String) value));
		}
	}

	/**
	 * Encrypts the text with the database encryption password.
	 */
	public static byte[] encrypt(String value) {
		try {
			return EncryptionUtils.encrypt(value.getBytes(StandardCharsets.UTF_8), PlatformConstants.DATABASE_ENCRYPTION_SALT,
					ALGORITHM, getEncryptionPassword());
		} catch (EncryptionException e) {
			throw new HibernateException("Cannot encrypt a database value", e);
		}
	}

	/**
	 * Decrypts bytes written by {@link #encrypt(String)}.
	 */
	public static String decrypt(byte[] encrypted) {
		try {
			byte[] plain = EncryptionUtils.decrypt(encrypted, PlatformConstants.DATABASE_ENCRYPTION_SALT, ALGORITHM,
					getEncryptionPassword());
			return new String(plain, StandardCharsets.UTF_8);
		} catch (EncryptionException e) {
			throw new HibernateException("Cannot decrypt a database value", e);
		}
	}

	private static String getEncryptionPassword() {
		String password = System.getProperty(ENCRYPTION_KEY_PROPERTY);
		if (password == null) {
			// Not prepared by the start yet: read it from the userdata settings now. This throws
			// when the settings hold no key, since encrypted columns cannot be used without it.
			synchronized (EncryptedString.class) {
				password = System.getProperty(ENCRYPTION_KEY_PROPERTY);
				if (password == null) {
					CommonUtils.setupDatabaseEncryptionPassword();
					password = System.getProperty(ENCRYPTION_KEY_PROPERTY);
				}
			}
		}
		return password;
	}

	@Override
	public Object deepCopy(Object value) throws HibernateException {
		// String is immutable.
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(Object value) throws HibernateException {
		return (String) value;
	}

	@Override
	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return cached;
	}

	@Override
	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return original;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof EncryptedString;
	}

	@Override
	public int hashCode() {
		return EncryptedString.class.getName().hashCode();
	}
}
