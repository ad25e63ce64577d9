/*
 * Maps the vcloud_VirtualCenters table to a JPA entity that holds connection details, credentials,
 * links to a discovery item and a parent vCloud director, child hosts and datastores, and a
 * condition. Username, password and enabled each have a shadow "previous" column.
 * applyEditChanges, rollbackEditChanges and areCriticalChanges copy or compare between the live
 * values and their shadows, so a caller can tell whether those settings changed and can undo the
 * change. Accessibility is worked out up the hierarchy: this entity's own condition and enabled
 * flag are combined with the parent director's answer.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Registered under the entity name VcloudVirtualCenter, so JPQL must use that name rather than the
 * simple class name. Instances sit in Hibernate's second-level cache with read-write concurrency.
 * Field access means Hibernate reads and writes the fields directly and never calls the fluent
 * setters, which return this instead of void.
 */
@Entity(name = "VcloudVirtualCenter")
@Table(name = "vcloud_VirtualCenters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualCenter implements Identifiable, Hierarchical, DiscoveryItemAware<VcloudDiscoveryItem> {
    /**
     * Derived from the stored host string by the utility class on every call; nothing extra is
     * persisted, so the result depends only on how host is written.
     */
    public String getShortHostName() {
        return VcloudUtils.getHost(getHost());
    }

    /**
     * Like getShortHostName, this is parsed from host on each call instead of being kept in its
     * own column.
     */
    public Integer getPort() {
        return VcloudUtils.getPort(getHost());
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    @Basic
    @Column(name = "Username", nullable = false)
    private String username;

    /**
     * Shadow copy of username for the edit-staging methods below. It has no getter and is written
     * only by its setter and by applyEditChanges.
     */
    @Basic
    @Column(name = "UsernamePrevious", nullable = false)
    private String usernamePrevious;

    /**
     * Both password columns pass through a custom Hibernate user type on every read and write, so
     * the field holds the Java-side form while the column holds whatever that type produces.
     */
    @Basic
    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    /**
     * Lazy many-to-one links: the discovery item and the director are loaded only when first
     * dereferenced, which needs an open session. getParent and isAccessible both touch the
     * director.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VcloudDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VcloudDirectorId", nullable = false)
    private VcloudDirector vcloudDirector;

    @Basic
    @Column(name = "InstanceUuid", nullable = false)
    private String instanceUuid;

    /**
     * Owned by the virtualCenter field on each Host and Datastore. Cascade ALL and orphanRemoval
     * mean that removing an element from the loaded list deletes its row on flush. ORDER BY name
     * returns the list sorted by name. Neither list has an initializer or a setter, so both are
     * null on a new, unsaved instance.
     */
    @OneToMany(mappedBy = "virtualCenter",
            cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<Host> hosts;

    @OneToMany(mappedBy = "virtualCenter",
            cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @OrderBy(clause = "name")
    private List<Datastore> datastores;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;
    @Basic
    @Column(name = "VcloudUuid", nullable = true)
    private String vcloudUuid;

    @Basic
    @Column(name = "enabled", nullable = false)
    private boolean enabled;

    /**
     * When Hibernate generates the schema, this column definition adds DEFAULT FALSE, so an insert
     * that leaves the column out still satisfies NOT NULL.
     */
    @Column(name = "enabledPrevious", nullable = false, columnDefinition = "BOOLEAN NOT NULL DEFAULT FALSE")
    private boolean enabledPrevious;

    /* ------------------------------ getters & setters ------------------------------ */

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualCenter setName(String name) {
        this.name = name;
        return this;
    }

    public String getHost() {
        return host;
    }

    public VirtualCenter setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public VirtualCenter setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public VirtualCenter setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public VirtualCenter setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public VirtualCenter setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VirtualCenter setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * The director is the parent, so accessibility and any hierarchy walk go from this center to
     * its director.
     */
    @Override
    public Hierarchical getParent() {
        return vcloudDirector;
    }

    /**
     * Short-circuits left to right: the director is consulted only when this center's condition is
     * normal and it is enabled. Both condition and vcloudDirector must be non-null, or the call
     * throws NullPointerException.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getEnabled() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public VirtualCenter setDiscoveryItem(VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public VcloudDirector getVcloudDirector() {
        return vcloudDirector;
    }

    public VirtualCenter setVcloudDirector(VcloudDirector vcloudDirector) {
        this.vcloudDirector = vcloudDirector;
        return this;
    }

    public List<Host> getHosts() {
        return hosts;
    }

    public List<Datastore> getDatastores() {
        return datastores;
    }

    public String getVcloudUuid() {
        return vcloudUuid;
    }

    public VirtualCenter setVcloudUuid(String vcloudUuid) {
        this.vcloudUuid = vcloudUuid;
        return this;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public VirtualCenter setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public VirtualCenter setUsernamePrevious(String usernamePrevious) {
        this.usernamePrevious = usernamePrevious;
        return this;
    }

    public VirtualCenter setPasswordPrevious(String passwordPrevious) {
        this.passwordPrevious = passwordPrevious;
        return this;
    }

    /**
     * Commits the current credentials and enabled flag as the new baseline. After this call,
     * areCriticalChanges returns false until one of the three live values changes again.
     */
    public VirtualCenter applyEditChanges() {
        this.usernamePrevious = this.username;
        this.passwordPrevious = this.password;
        this.enabledPrevious = this.enabled;
        return this;
    }

    /**
     * Reverse of applyEditChanges: restores the three live values from their shadows. Example:
     * previous username "a" and live username "b" become "a" and "a", and areCriticalChanges then
     * returns false.
     */
    public VirtualCenter rollbackEditChanges() {
        this.username = this.usernamePrevious;
        this.password = this.passwordPrevious;
        this.enabled = this.enabledPrevious;
        return this;
    }

    /**
     * ObjectUtils.notEqual is null-safe, so two nulls count as equal and null versus a value
     * counts as a change; the boolean flags are autoboxed for the comparison. Only these three
     * pairs are compared, so a change to host or name is never reported here.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(this.username, this.usernamePrevious) ||
                ObjectUtils.notEqual(this.password, this.passwordPrevious) ||
                ObjectUtils.notEqual(this.enabled, this.enabledPrevious);
    }
}
