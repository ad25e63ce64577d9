/*
 * Persists one vCloud organization in the vcloud_Organizations table and places it in the
 * hierarchy under a VcloudDirector, which getParent returns. Unlike the datastore and host
 * entities, it keeps its discovery item as its own lazy association instead of reaching it through
 * a parent. Accessibility needs the organization's condition to be normal and the director to be
 * accessible. Setters return this for chaining, and there is no id setter, so the id comes only
 * from the database.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Entity class for representing Organization.
 *
 */
@Entity
@Table(name = "vcloud_Organizations")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Organization implements Identifiable, Hierarchical, DiscoveryItemAware<VcloudDiscoveryItem> {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "DisplayName", nullable = false)
    private String displayName;

    /**
     * Boolean wrapper fields mapped to non-null columns. Their setters take primitives, so values
     * set through them are never null, but the getters unbox and throw NullPointerException on an
     * instance where they were never set.
     */
    @Basic
    @Column(name = "IsEnabled", nullable = false)
    private Boolean isEnabled;

    @Basic
    @Column(name = "IsReadOnly", nullable = false)
    private Boolean isReadOnly;

    /**
     * Held directly and lazily loaded. getDiscoveryItem returns it without going through
     * vcloudDirector, so the two associations are set independently and nothing here checks that
     * they agree.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private VcloudDiscoveryItem discoveryItem;

    /**
     * The hierarchy parent; isAccessible calls into it, so it must be set before accessibility is
     * checked.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VcloudDirectorId", nullable = false)
    private VcloudDirector vcloudDirector;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Non-null column returned through getUuid; nothing here generates it, so it must be set
     * before insert.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public Organization setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public Organization setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public Organization setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        return this;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public Organization setIsReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Organization setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Organization setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }


    @Override
    public Hierarchical getParent() {
        return vcloudDirector;
    }

    @Override
    public boolean isAccessible() {
        // Short-circuits: with an abnormal condition the director is never consulted, otherwise
        // the result is the director's own accessibility.
        return this.getCondition().isNormal() && this.getParent().isAccessible();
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

    public Organization setDiscoveryItem(VcloudDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public VcloudDirector getVcloudDirector() {
        return vcloudDirector;
    }

    public Organization setVcloudDirector(VcloudDirector vcloudDirector) {
        this.vcloudDirector = vcloudDirector;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Organization setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }
}
