/*
 * Maps a user account row, with its login, salted password hash, type, state, bit flags, and links
 * to tenant, role, directory group and domain, plus a two-factor record that is fetched eagerly
 * and saved and deleted along with the user. The setters return the instance for chaining.
 * Passwords are never stored as given: updatePassword and isCorrectPassword both run the salt
 * followed by the password through createPasswordHash, so both depend on passwordSalt staying
 * unchanged. The first-login and disabled markers share one long bit field rather than separate
 * columns, and the class also answers the hierarchy and licensing interfaces, with the directory
 * group as its parent.
 */
package com.company.product.services.authentication.user.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.licensing.instrumentation.LicensedAware;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "User")
@Table(name = "Users")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class User implements Identifiable, LicensedAware, Hierarchical, Comparable<User>
{

	/**
	 * Property paths matching the fields here; the dotted ones, such as role.id or
	 * twoFaInfo.enabled, go through an association to a field of the linked entity.
	 */
	public static final String IS_ADMINISTRATOR_FIELD = "isAdministrator";
	public static final String EMAIL_FIELD = "email";
	public static final String LOGIN_FIELD = "login";
	public static final String TYPE_FIELD = "type";
	public static final String IN_ACTIVE_DOMAIN_FIELD = "isInActiveDomain";
	public static final String STATE_FIELD = "state";
	public static final String TENANT_FIELD = "tenant";
	public static final String ROLE_FIELD = "role";
	public static final String ROLE_ID_FIELD = "role.id";
	public static final String ROLE_TYPE_FIELD = "role.type";
	public static final String TWO_FA_ENABLED_FIELD = "twoFaInfo.enabled";
	public static final String TWO_FA_SECRET_KEY_FIELD = "twoFaInfo.secretKey";
	public static final String GROUP_FIELD = "adGroup";
	public static final String DELETED_FIELD = "isDeleted";
	public static final String ALTERNATIVE_EMAIL_FIELD = "alternativeEmail";
	public static final String ADDED_FIELD = "added";
	public static final String AD_DOMAIN_FIELD = "adDomain";
	public static final String ACTIVE_DC_APP_PASSWORD_FIELD = "activeDcAppPassword";

	public static final int MAX_CHAT_BUBBLE_DISPLAYED_COUNT = 10;
	public static final Long DEFAULT_GUEST_USER_ID = 2L;

	// List of flags
	private static final long FLAG_FIRST_LOGIN = 1L;
	/**
	 * Each flag takes its own bit of flags: bit 0 for first login, bit 1 for disabled, so both can
	 * be set at once.
	 */
	private static final long FLAG_DISABLED_USER = 1L << 1;

	public enum TYPE
	{
		SYSTEM,
		ADMIN,
		GUEST,
		ACTIVE_DIRECTORY,
		NORMAL
	}

	public enum STATE
	{
		ENABLED,
		DISABLED,
		DELETED
	}

	/** Primary key. */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private Long id;

	@Basic
	@Column(name = "FullName", nullable = false)
	private String fullName;

	@Basic
	@Column(name = "Login", nullable = false)
	private String login;

	@Basic
	@Column(name = "Password", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String passwordHash;

	@Basic
	@Column(name = "PasswordSalt", nullable = false)
	private String passwordSalt;

	@Basic
	@Column(name = "ActiveDcAppPassword", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String activeDcAppPassword;

	@Basic
	@Column(name = "IsAdministrator", nullable = false)
	private Boolean isAdministrator = false;

	@Basic
	@Column(name = "Type", nullable = false)
	private TYPE type;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TenantId")
	private Tenant tenant;

	@Basic
	@Column(name = "Description", nullable = true, columnDefinition = "VARCHAR(1024)")
	private String description;

	@Basic
	@Column(name = "Email", nullable = true)
	private String email;

	@Basic
	@Column(name = "AlternativeEmail", nullable = true)
	private String alternativeEmail;

	@Column(name = "firstLogin")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime firstLogin;

	@Basic
	@Column(name = "ChatBubbleDisplayedCount", nullable = true)
	private Integer chatBubbleDisplayedCount;

	@Basic
	@Column(name = "IsDeleted", nullable = false)
	private Boolean isDeleted;

	@Basic
	@Column(name = "LoggedInCount", nullable = false)
	private Integer loggedInCount;

	@Basic
	@Column(name = "sid")
	private String sid;

	@Basic
	@Column(name = "IsInActiveDomain", nullable = false)
	private Boolean isInActiveDomain = false;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "RoleId")
	private Role role;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ADGroupId")
	private ADGroup adGroup;

	@Basic
	@Column(name = "State", nullable = false)
	private STATE state;

	@Column(name = "PermissionsChanged")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime permissionsChanged;

	@Basic
	@Column(name = "IsForcedLogout")
	private Boolean isForcedLogout;

	@Basic
	@Column(name = "IsDisabledByUnsupportedLicense", nullable = true)
	private Boolean isDisabledByUnsupportedLicense = false;

	/**
	 * Because of orphan removal, replacing or nulling this reference through setTwoFaInfo deletes
	 * the old two-factor row when the change is flushed.
	 */
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@JoinColumn(name = "TwoFaInfoId")
	private TwoFaInfo twoFaInfo;

	/**
	 * Nonzero bits hold the FLAG_ constants above; isFirstLogin, setFirstLogin(boolean),
	 * isDisabled and setDisabled all unbox it, so it must be non-null before any of them run.
	 */
	@Basic
	@Column(name = "Flags", nullable = false)
	private Long flags;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ADDomainId")
	private ADDomain adDomain;

	/**
	 * Leaves flags and passwordSalt null; the salt constructor is the one that sets both.
	 */
	public User()
	{
	}

	/**
	 * Starts the flags at 0, so a new user has neither first-login nor disabled set until a setter
	 * turns them on.
	 */
	public User(String passwordSalt)
	{
		this.passwordSalt = passwordSalt;
		this.flags = 0L;
	}

	public String getLogin()
	{
		return login;
	}

	public User setLogin(String login)
	{
		this.login = login;
		return this;
	}

	public Boolean getAdministrator()
	{
		return isAdministrator;
	}

	public User setAdministrator(Boolean administrator)
	{
		isAdministrator = administrator;
		return this;
	}

	/**
	 * Names a user by login, which is also the key that compareTo orders by.
	 */
	@Override
	public String getName()
	{
		return login;
	}

	public String getFullName()
	{
		return fullName;
	}

	public User setFullName(String fullname)
	{
		this.fullName = fullname;
		return this;
	}

	public Tenant getTenant()
	{
		return tenant;
	}

	public User setTenant(Tenant tenant)
	{
		this.tenant = tenant;
		return this;
	}

	public String getDescription()
	{
		return description;
	}

	public User setDescription(String description)
	{
		this.description = description;
		return this;
	}

	public String getEmail()
	{
		return email;
	}

	/**
	 * An empty address counts the same as no address.
	 */
	public boolean hasEmail()
	{
		return this.email != null && !this.email.isEmpty();
	}

	public User setEmail(String email)
	{
		this.email = email;
		return this;
	}

	public Boolean getDeleted()
	{
		return isDeleted;
	}

	public User setDeleted(Boolean deleted)
	{
		this.isDeleted = deleted;
		return this;
	}

	@Override
	public Long getId()
	{
		return id;
	}

	public User setId(Long id)
	{
		this.id = id;
		return this;
	}

	public DateTime getAdded()
	{
		return added;
	}

	public User setAdded(DateTime added)
	{
		this.added = added;
		return this;
	}

	public DateTime getUpdated()
	{
		return updated;
	}

	public User setUpdated(DateTime updated)
	{
		this.updated = updated;
		return this;
	}

	public Role getRole()
	{
		return role;
	}

	public User setRole(Role role)
	{
		this.role = role;
		return this;
	}

	public ADGroup getAdGroup()
	{
		return adGroup;
	}

	public User setAdGroup(ADGroup adGroup)
	{
		this.adGroup = adGroup;
		return this;
	}

	public STATE getState()
	{
		return state;
	}

	public User setState(STATE state)
	{
		this.state = state;
		return this;
	}

	public String getSid()
	{
		return sid;
	}

	public User setSid(String sid)
	{
		this.sid = sid;
		return this;
	}

	public Boolean getInActiveDomain()
	{
		return isInActiveDomain;
	}

	public User setInActiveDomain(Boolean inActiveDomain)
	{
		isInActiveDomain = inActiveDomain;
		return this;
	}

	public ADDomain getAdDomain()
	{
		return adDomain;
	}

	public User setAdDomain(ADDomain adDomain)
	{
		this.adDomain = adDomain;
		return this;
	}

	public boolean isSystemUser()
	{
		return TYPE.SYSTEM.equals(getType());
	}

	public boolean isAdminUser()
	{
		return TYPE.ADMIN.equals(getType());
	}

	public boolean isGuestUser()
	{
		return TYPE.GUEST.equals(getType());
	}

	/**
	 * True for every type except SYSTEM, and false when type is null.
	 */
	@Deprecated
	public boolean isInnerUser()
	{
		return TYPE.NORMAL.equals(getType())
				|| TYPE.ADMIN.equals(getType())
				|| TYPE.GUEST.equals(getType())
				|| TYPE.ACTIVE_DIRECTORY.equals(getType());
	}

	public boolean isNormalUser()
	{
		return TYPE.NORMAL.equals(getType());
	}

	/**
	 * Masks out bit 0 alone; with flags 3 (both bits set) this gives 3 & 1 = 1, so the result is
	 * true.
	 */
	public Boolean isFirstLogin()
	{
		return (flags & FLAG_FIRST_LOGIN) == FLAG_FIRST_LOGIN;
	}

	/**
	 * Sets or clears bit 0 and leaves the other bits alone: from flags 2 (disabled only), true
	 * gives 2 | 1 = 3, and false on 3 gives 3 & ~1 = 2.
	 */
	public User setFirstLogin(boolean val)
	{
		flags = val ? (flags | FLAG_FIRST_LOGIN) : (flags & ~FLAG_FIRST_LOGIN);
		return this;
	}

	public Boolean isDisabled()
	{
		return (flags & FLAG_DISABLED_USER) == FLAG_DISABLED_USER;
	}

	/**
	 * Works like setFirstLogin(boolean) but on bit 1: from flags 1, true gives 1 | 2 = 3, and
	 * false on 3 gives 3 & ~2 = 1.
	 */
	public User setDisabled(boolean val)
	{
		flags = val ? (flags | FLAG_DISABLED_USER) : (flags & ~FLAG_DISABLED_USER);
		return this;
	}

	/**
	 * An empty string is turned into null, so both "" and null clear the stored hash and leave the
	 * user with no password; any other value is salted and hashed.
	 */
	public User updatePassword(@N String newPassword) throws Exception
	{
		newPassword = (newPassword == null || !newPassword.isEmpty()) ? newPassword : null;
		passwordHash = (newPassword == null) ? null : createPasswordHash(newPassword);
		return this;
	}

	/**
	 * This mirrors updatePassword: with no stored hash, only null or "" match, and with a stored
	 * hash, null never matches.
	 */
	public boolean isCorrectPassword(String password) throws Exception
	{
		if (passwordHash == null)
		{
			return password == null || password.isEmpty();
		}
		else if (password == null)
		{
			return false;
		}

		// Rebuilds the hash from the candidate with the same salt and compares the UTF-8 bytes of
		// both hash strings, using MessageDigest.isEqual, whose running time doesn't depend on
		// where the arrays first differ.
		return MessageDigest.isEqual(
				passwordHash.getBytes(StandardCharsets.UTF_8),
				createPasswordHash(password).getBytes(StandardCharsets.UTF_8));
	}

	public DateTime getPermissionsChanged()
	{
		return permissionsChanged;
	}

	public User setPermissionsChanged(DateTime permissionsChanged)
	{
		this.permissionsChanged = permissionsChanged;
		return this;
	}

	public java.lang.Boolean getForcedLogout()
	{
		return isForcedLogout;
	}

	public User setForcedLogout(Boolean forcedLogout)
	{
		this.isForcedLogout = forcedLogout;
		return this;
	}

	public TYPE getType()
	{
		return type;
	}

	public User setType(TYPE type)
	{
		this.type = type;
		return this;
	}

	public boolean hasPassword()
	{
		return this.passwordHash != null;
	}

	public DateTime getFirstLogin()
	{
		return firstLogin;
	}

	public User setFirstLogin(DateTime firstLogin)
	{
		this.firstLogin = firstLogin;
		return this;
	}

	public String getPasswordHash()
	{
		return passwordHash;
	}

	/**
	 * The salt goes in front of the password before hashing, so changing passwordSalt makes every
	 * stored hash stop matching.
	 */
	private String createPasswordHash(String password) throws Exception
	{
		return Utils.md5(this.passwordSalt + password);
	}

	public Integer getChatBubbleDisplayedCount()
	{
		return chatBubbleDisplayedCount;
	}

	public User setChatBubbleDisplayedCount(Integer chatBubbleDisplayedCount)
	{
		this.chatBubbleDisplayedCount = chatBubbleDisplayedCount;
		return this;
	}

	public Integer getLoggedInCount()
	{
		return loggedInCount;
	}

	@Override
	public ADGroup getParent()
	{
		return this.adGroup;
	}

	/**
	 * Every user is reported accessible and in the NORMAL condition; setCondition is refused with
	 * FeatureNotSupportedException.
	 */
	@Override
	public boolean isAccessible()
	{
		return true;
	}

	@Override
	public CONDITION getCondition()
	{
		return CONDITION.NORMAL;
	}

	@Override
	public void setCondition(CONDITION condition)
	{
		throw new FeatureNotSupportedException();
	}

	public User setLoggedInCount(Integer loggedInCount)
	{
		this.loggedInCount = loggedInCount;
		return this;
	}

	/**
	 * A null column value is reported as false, so callers never get null here.
	 */
	@Override
	public Boolean getDisabledByUnsupportedLicense()
	{
		if (isDisabledByUnsupportedLicense == null)
		{
			return false;
		}

		return isDisabledByUnsupportedLicense;
	}

	public User setDisabledByUnsupportedLicense(final Boolean disabledByUnsupportedLicense)
	{
		this.isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
		return this;
	}

	/**
	 * Sets both the state enum and the separate isDeleted column, so queries on either field see
	 * the user as deleted.
	 */
	public User markDeleted()
	{
		return this.setState(STATE.DELETED).setDeleted(true);
	}

	/**
	 * A full name that is null, empty or only whitespace falls back to the login: a full name of "
	 * " with login "jdoe" yields "jdoe".
	 */
	@Override
	public String getDisplayName()
	{
		return StringUtils.isBlank(fullName) ? login : fullName;
	}

	public String getAlternativeEmail()
	{
		return alternativeEmail;
	}

	public User setAlternativeEmail(String alternativeEmail)
	{
		this.alternativeEmail = alternativeEmail;
		return this;
	}

	public User setTwoFaInfo(final TwoFaInfo twoFaInfo)
	{
		this.twoFaInfo = twoFaInfo;
		return this;
	}

	public TwoFaInfo getTwoFaInfo()
	{
		return twoFaInfo;
	}

	/**
	 * False both when there is no two-factor record and when its enabled flag is null or false.
	 */
	public boolean isTwoFaEnabled()
	{
		return twoFaInfo != null && Boolean.TRUE.equals(twoFaInfo.isEnabled());
	}

	public String getActiveDcAppPassword()
	{
		return activeDcAppPassword;
	}

	public User setActiveDcAppPassword(final String activeDcAppPassword)
	{
		this.activeDcAppPassword = activeDcAppPassword;
		return this;
	}

	/**
	 * Orders users by login as plain string comparison, so both logins must be non-null.
	 */
	@Override
	public int compareTo(final User other)
	{
		return this.getName().compareTo(other.getName());
	}

	@Override
	public String toString()
	{
		return "User{" +
				"login='" + login + "'" +
				"disabled='" + isDisabled() + "'" +
				"}";
	}
}
