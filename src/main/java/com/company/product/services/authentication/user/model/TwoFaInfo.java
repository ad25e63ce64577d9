/*
 * Holds a user's two-factor settings as a JPA entity: an enabled flag, the secret key, QR code and
 * backup codes, which are mapped through a custom Hibernate column type, plus the chosen method
 * and an email verification status. The setters return the instance so calls can be chained.
 * Turning the flag off also wipes the key material and method, so a disabled record never reports
 * itself as configured.
 */
package com.company.product.services.authentication.user.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "UserTwoFaInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TwoFaInfo
{

	/**
	 * Property names matching the fields below, for code that refers to them by string.
	 */
	public static final String ENABLED_FIELD = "enabled";
	public static final String SECRET_KEY_FIELD = "secretKey";

	public enum TWO_FA_METHOD_TYPE
	{
		GOOGLE_AUTHENTICATION,
		EMAIL
	}

	public enum TWO_FA_EMAIL_STATUS
	{
		VERIFIED,
		UN_VERIFIED
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private Long id;

	@Basic
	@Column(name = "Enabled", nullable = false)
	private Boolean enabled;

	@Basic
	@Column(name = "SecretKey")
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String secretKey;

	@Basic
	@Column(name = "QrCode")
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String qrCode;

	@Basic
	@Column(name = "BackupCodes")
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String backupCodes;

	@Basic
	@Column(name = "EmailStatus")
	private TWO_FA_EMAIL_STATUS emailStatus;

	@Basic
	@Column(name = "MethodType")
	private TWO_FA_METHOD_TYPE methodType;

	/**
	 * Configuration depends only on the secret key: null or an empty string means not configured,
	 * whatever enabled holds.
	 */
	public boolean isTwoFaConfigured()
	{
		return secretKey != null && !secretKey.isEmpty();
	}

	public Boolean isEnabled()
	{
		return enabled;
	}

	public Long getId()
	{
		return id;
	}

	public TwoFaInfo setId(final Long id)
	{
		this.id = id;
		return this;
	}

	public Boolean getEnabled()
	{
		return enabled;
	}

	/**
	 * The argument must not be null, because the check below unboxes it.
	 */
	public TwoFaInfo setEnabled(final Boolean enabled)
	{
		this.enabled = enabled;

		// Disabling clears the key, QR code, backup codes and method, so a later re-enable starts
		// without the old secret; emailStatus is left as it was.
		if (!enabled)
		{
			resetOnDisabled();
		}

		return this;
	}

	public String getSecretKey()
	{
		return secretKey;
	}

	public TwoFaInfo setSecretKey(final String secretKey)
	{
		this.secretKey = secretKey;
		return this;
	}

	public String getQrCode()
	{
		return qrCode;
	}

	public TwoFaInfo setQrCode(final String qrCode)
	{
		this.qrCode = qrCode;
		return this;
	}

	public String getBackupCodes()
	{
		return backupCodes;
	}

	public TwoFaInfo setBackupCodes(final String backupCodes)
	{
		this.backupCodes = backupCodes;
		return this;
	}

	public TWO_FA_EMAIL_STATUS getEmailStatus()
	{
		return emailStatus;
	}

	public TwoFaInfo setEmailStatus(final TWO_FA_EMAIL_STATUS twoFaEmailStatus)
	{
		this.emailStatus = twoFaEmailStatus;
		return this;
	}

	public TWO_FA_METHOD_TYPE getMethodType()
	{
		return methodType;
	}

	public TwoFaInfo setMethodType(final TWO_FA_METHOD_TYPE methodType)
	{
		this.methodType = methodType;
		return this;
	}

	/**
	 * Uses the chained setters, so each cleared field goes through the same setter any caller
	 * would use.
	 */
	private void resetOnDisabled()
	{
		setSecretKey(null)
				.setQrCode(null)
				.setBackupCodes(null)
				.setMethodType(null);
	}

	/**
	 * The secret key, QR code and backup codes are left out of the text.
	 */
	@Override
	public String toString()
	{
		return "TwoFaInfo{" +
				"id=" + id +
				", twoFaEnabled=" + enabled +
				", emailStatus=" + emailStatus +
				", methodType=" + methodType +
				'}';
	}
}
