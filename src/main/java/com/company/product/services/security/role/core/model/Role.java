/*
 * JPA entity for the Roles table, using field access and a read-write second-level cache, that
 * holds a role's name, flags, tenant link, permissions, timestamps and users. Every setter assigns
 * its field and returns this, so calls chain, as in new
 * Role().setName("Ops").setAdministrator(false). The static constants and lists are not mapped
 * columns.
 */
package com.company.product.services.security.role.core.model;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.licensing.instrumentation.LicensedAware;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.Arrays;
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.joda.time.DateTime;

@Entity
@Table(name = "Roles")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Role implements Identifiable, LicensedAware
{
    /**
     * Each value is the Java field name, not the column name: IS_ADMINISTRATOR_FIELD is
     * "isAdministrator" while its column is IsAdministrator.
     */
    public static final String TENANT_TYPE_FIELD = "tenantType";
    public static final String TYPE_FIELD = "type";
    public static final String TENANT_FIELD = "tenant";
    public static final String IS_ADMINISTRATOR_FIELD = "isAdministrator";
    public static final String IS_BUILTIN_FIELD = "isBuiltin";
    public static final String IS_ACTIVE_DIRECT_CONNECT_FIELD = "isActiveDirectConnect";
    public static final Long VIEW_ONLY_ROLE = 2L;
    private static final Long GUEST_EXTENDED_ROLE = 3L;
    public static final Long SELF_SERVICE_ADMIN_ROLE_ID = 6L;
    public static final Long SELF_SERVICE_USER_ROLE_ID = 7L;
    public static final Long BACKUP_OPERATOR_ROLE = 4L;
    public static final Long RECOVERY_OPERATOR_ROLE = 5L;
    /**
     * Raw fixed-size lists, so add or remove throws UnsupportedOperationException. They hold the
     * Long values 2, 3, 6 and 7 here and 2 and 3 below, including the private 3; contains(2)
     * compares an Integer and is false, while contains(2L) is true.
     */
    public static final List PROTECTED_ROLES_MT_MODES =
        Arrays.asList(VIEW_ONLY_ROLE, GUEST_EXTENDED_ROLE, SELF_SERVICE_ADMIN_ROLE_ID, SELF_SERVICE_USER_ROLE_ID);
    public static final List PROTECTED_ROLES_ST_MODES = Arrays.asList(VIEW_ONLY_ROLE, GUEST_EXTENDED_ROLE);

    /**
     * The tenant type of the role.
     */
    public enum TENANT_TYPE
    {
        NORMAL, MASTER, ALL
    }

    public enum TYPE
    {
        /**
         * Also stored by ordinal (NORMAL 0, REMOTE_TENANT 1), so the constant order must stay
         * fixed.
         */
        NORMAL, REMOTE_TENANT
    }

    /**
     * The database assigns the key on insert, so a new Role has a null id until it is persisted.
     */
    @Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Description")
	private String description;

	@Basic
	@Column(name = "IsAdministrator", nullable = false)
	private Boolean isAdministrator;

    @Basic
    @Column(name = "IsBuiltin")
    private Boolean isBuiltin;

	/**
	 * Loaded lazily, so outside an open session this may be an uninitialised proxy whose fields
	 * cannot be read.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TenantId")
	private Tenant tenant;

	@Basic
	@Column(name = "TenantType", nullable = false)
	private TENANT_TYPE tenantType;

    @Basic
    @Column(name = "type", nullable = false)
    private TYPE type;

	/**
	 * The whole list goes into the one Permissions column through a custom Hibernate type rather
	 * than a separate table.
	 */
	@Column(name = "Permissions")
	@org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.list.string.StringList")
	private List<String> permissions;

	@Column(name = "Added")
	@org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	/**
	 * Inverse side of User's role mapping: adding to or removing from this list alone does not
	 * change any user's stored role.
	 */
	@OneToMany(mappedBy = "role", fetch = FetchType.LAZY)
	private List<User> users;

	/**
	 * Starts false so a new Role meets the non-null column constraint without a setter call; the
	 * same holds for isActiveDirectConnect below.
	 */
	@Basic
	@Column(name = "IsDisabledByUnsupportedLicense", nullable = false)
	private Boolean isDisabledByUnsupportedLicense = false;

    @Basic
    @Column(name = "IsActiveDirectConnect", nullable = false)
    private Boolean isActiveDirectConnect = false;

	@Override
	public Long getId()
	{
		return id;
	}

	public Role setId(Long id)
	{
		this.id = id;
		return this;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public Role setName(String name)
	{
		this.name = name;
		return this;
	}

	public String getDescription()
	{
		return description;
	}

	public Role setDescription(String description)
	{
		this.description = description;
		return this;
	}

	public Boolean getAdministrator()
	{
		return isAdministrator;
	}

	public Role setAdministrator(Boolean administrator)
	{
		isAdministrator = administrator;
		return this;
	}

    public Boolean getBuiltin()
    {
        return isBuiltin;
    }

    public Role setBuiltin(final Boolean builtin)
    {
        isBuiltin = builtin;
        return this;
    }

	public Tenant getTenant()
	{
		return tenant;
	}

	public Role setTenant(Tenant tenant)
	{
		this.tenant = tenant;
		return this;
	}

	public TENANT_TYPE getTenantType()
	{
		return tenantType;
	}

	public Role setTenantType(TENANT_TYPE tenantType)
	{
		this.tenantType = tenantType;
		return this;
	}

    public TYPE getType()
    {
        return type;
    }

    public Role setType(TYPE type)
    {
        this.type = type;
        return this;
    }

    public List<String> getPermissions()
	{
		return permissions;
	}

	public Role setPermissions(List<String> permissions)
	{
		this.permissions = permissions;
		return this;
	}

	public DateTime getAdded()
	{
		return added;
	}

	public Role setAdded(DateTime added)
	{
		this.added = added;
		return this;
	}

	public DateTime getUpdated()
	{
		return updated;
	}

	public Role setUpdated(DateTime updated)
	{
		this.updated = updated;
		return this;
	}

	public List<User> getUsers()
	{
		return users;
	}

	public Role setUsers(List<User> users)
	{
		this.users = users;
		return this;
	}

	public Role setDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense)
	{
		isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
		return this;
	}

    public Boolean isActiveDirectConnect()
    {
        return isActiveDirectConnect;
    }

    public Role setActiveDirectConnect(Boolean activeDirectConnect)
    {
        isActiveDirectConnect = activeDirectConnect;
        return this;
    }

    @Override
	public Boolean getDisabledByUnsupportedLicense()
	{
		return isDisabledByUnsupportedLicense;
	}

	/**
	 * Prints only id and name, so it never reaches the lazy tenant or users; id 4 and name Ops
	 * give Role{, a line break, id=4, a line break, then name='Ops'}.
	 */
	@Override
	public String toString()
	{
		return "Role{\n" +
			   "id=" + id +
			   ",\n name='" + name + '\'' +
			   '}';
	}
}
