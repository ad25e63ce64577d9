/*
 * JPA entity mapped to the ADGroups table with field access and a read-write second-level cache.
 * It holds an AD group's name, state, sid, deleted flag and license flag, plus lazy links to its
 * domain, role, tenant, parent group and users. Every setter returns the entity itself, so updates
 * can be chained. The string constants hold mapped field names and dotted id paths, so
 * property-based queries can refer to them by constant. Condition handling is fixed: a group is
 * always accessible and reports NORMAL, and setting a condition throws.
 */
package com.company.product.services.security.ad.adgroup.core.model;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.licensing.instrumentation.LicensedAware;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.role.core.model.Role;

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

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "ADGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ADGroup implements Identifiable, LicensedAware, Hierarchical {
    /**
     * Each value must match a mapped field name exactly, so renaming a field means changing its
     * constant too; the dotted forms reach the id of the linked domain or role.
     */
    public static final String PARENT_FIELD = "parent";
    public static final String TENANT_FIELD = "tenant";
    public static final String AD_DOMAIN_FIELD = "adDomain";
    public static final String AD_DOMAIN_ID_FIELD = "adDomain.id";
    public static final String SID_FIELD = "sid";
    public static final String ROLE_FIELD = "role";
    public static final String ROLE_ID_FIELD = "role.id";
    public static final String STATE_FIELD = "state";
    /**
     * Names the field isDeleted rather than the accessor getDeleted, because the entity uses field
     * access.
     */
    public static final String DELETED_FIELD = "isDeleted";

    public enum STATE {
        ENABLED,
        DISABLED,
        DELETED
    }


    /**
     * Stays null until the database fills it from its identity column on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
    @Basic
    @Column(name = "DescriptiveName", nullable = false)
    private String descriptiveName;
    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;
    /**
     * Starts as false so a new group can be inserted into the non-null IsDeleted column without an
     * explicit set; this flag is kept apart from the DELETED state value.
     */
    @Basic
    @Column(name = "IsDeleted", nullable = false)
    private Boolean isDeleted = false;
    @Basic
    @Column(name = "sid")
    private String sid;

    /**
     * Lazy, so this and the other lazy links load on first access and need an open session at that
     * point; toString touches this one.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ADDomainId")
    private ADDomain adDomain;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RoleId")
    private Role role;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId")
    private Tenant tenant;

    /**
     * Both timestamps go through the named custom Hibernate type; nothing in this class sets added
     * or updated itself.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Inverse side of the link, owned by the adGroup field on User, so adding or removing users
     * here alone does not change what is stored.
     */
    @OneToMany(mappedBy = "adGroup", fetch = FetchType.LAZY)
    private List<User> users;

    /**
     * Self-reference that getParent exposes for Hierarchical; the join column is nullable, so a
     * group may have no parent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentId")
    private ADGroup parent;

    /**
     * Defaults to false, like isDeleted, to satisfy the non-null column; LicensedAware reads it
     * through getDisabledByUnsupportedLicense.
     */
    @Basic
    @Column(name = "IsDisabledByUnsupportedLicense", nullable = false)
    private Boolean isDisabledByUnsupportedLicense = false;


    @Override
    public Long getId() {
        return id;
    }

    public ADGroup setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public ADGroup setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescriptiveName() {
        return descriptiveName;
    }

    public ADGroup setDescriptiveName(String descriptiveName) {
        this.descriptiveName = descriptiveName;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public ADGroup setState(STATE state) {
        this.state = state;
        return this;
    }

    public Boolean getDeleted() {
        return isDeleted;
    }

    public ADGroup setDeleted(Boolean deleted) {
        isDeleted = deleted;
        return this;
    }

    public String getSid() {
        return sid;
    }

    public ADGroup setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public ADDomain getAdDomain() {
        return adDomain;
    }

    public ADGroup setAdDomain(ADDomain adDomain) {
        this.adDomain = adDomain;
        return this;
    }

    public Role getRole() {
        return role;
    }

    public ADGroup setRole(Role role) {
        this.role = role;
        return this;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public ADGroup setTenant(Tenant tenant) {
        this.tenant = tenant;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public ADGroup setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public ADGroup setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public List<User> getUsers() {
        return users;
    }

    public ADGroup setUsers(List<User> users) {
        this.users = users;
        return this;
    }

    @Override
    public ADGroup getParent() {
        return parent;
    }

    public ADGroup setParent(ADGroup parent) {
        this.parent = parent;
        return this;
    }



    /**
     * Returns constants rather than stored values, so neither state, isDeleted nor the license
     * flag affects accessibility or condition.
     */
    @Override
    public boolean isAccessible() {
        return true;
    }

    @Override
    public CONDITION getCondition() {
        return CONDITION.NORMAL;
    }

    /**
     * Throws on every call because the entity has no condition field to hold the value.
     */
    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Boolean getDisabledByUnsupportedLicense() {
        return isDisabledByUnsupportedLicense;
    }

    public ADGroup setDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense) {
        isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
        return this;
    }


    /**
     * Reads adDomain.getDomainName() when a domain is set, so a lazy domain gets loaded; a null
     * domain is shown as null.
     */
    @Override
    public String toString() {
        // Separates fields with embedded newlines, so one group spans several log lines; users,
        // role, tenant and parent are left out, so those lazy links stay unloaded.
        return "ADGroup{" +
                "\nid=" + id +
                ",\n name='" + name + '\'' +
                ",\n domainName='" + (adDomain == null ? null : adDomain.getDomainName()) + '\'' +
                ",\n state=" + state +
                ",\n sid='" + sid + '\'' +
                '}';
    }
}
