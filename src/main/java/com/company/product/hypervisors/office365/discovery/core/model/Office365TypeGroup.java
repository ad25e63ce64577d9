/*
 * Persists one folder node of the Microsoft 365 inventory tree as a JPA entity, held in
 * Hibernate's second-level cache with read-write concurrency. Each row belongs to a discovery item
 * and may point at a parent type group. getParent picks the nearer of the two, so the tree runs
 * from type group to parent type groups to the discovery item. isAccessible follows that same
 * chain upward, and setters other than setCondition return the entity for chaining.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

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
 * A folder of the Microsoft 365 inventory tree that groups objects of one kind under a discovery
 * item (Mailboxes > User mailboxes, OneDrive > User drives, Sites > ..., Teams). A type group may
 * sit under a parent type group; the top ones hang directly under the discovery item.
 */
@Entity
@Table(name = "office365_TypeGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Office365TypeGroup implements Identifiable, Hierarchical, DiscoveryItemAware<Office365DiscoveryItem> {

    /**
     * These hold the Java field names, not the SQL column names such as DiscoveryItemId or
     * ParentTypeGroupId.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_PARENT = "parentTypeGroup";

    /**
     * Persisted by ordinal: append new constants only.
     */
    public enum TYPE {
        MAILBOX,
        USER_MAILBOX,
        OTHER_MAILBOX,
        GROUP_MAILBOX,
        ONE_DRIVE,
        USER_DRIVE,
        GROUP_DRIVE,
        SHARE_POINT_SITE,
        SHARE_POINT_NON_PERSONAL,
        SHARE_POINT_PERSONAL,
        SHARE_POINT_GROUP,
        TEAM
    }

    /**
     * Filled by the database identity column on insert, so it is null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required, because the join column is not nullable: a group built with the two-argument
     * constructor must get its discovery item before it is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    /**
     * Null for a top-level group; getParent and isAccessible then fall back to the discovery item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentTypeGroupId", nullable = true)
    private Office365TypeGroup parentTypeGroup;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * Defaults to NORMAL, so a freshly built group counts as accessible until something sets
     * another condition.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition = CONDITION.NORMAL;

    /**
     * Both timestamps are nullable and are set only by callers through the chained setters; this
     * entity never fills them itself.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * No-argument constructor that JPA needs to instantiate rows.
     */
    public Office365TypeGroup() {
    }

    /**
     * Leaves the discovery item and parent unset, so callers must fill them before saving.
     */
    public Office365TypeGroup(TYPE type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Office365TypeGroup setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public Office365TypeGroup setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    /**
     * Lower-case "p" as its callers spell it.
     */
    public Office365TypeGroup getparentTypeGroup() {
        return parentTypeGroup;
    }

    public Office365TypeGroup getParentTypeGroup() {
        return parentTypeGroup;
    }

    public Office365TypeGroup setParentTypeGroup(Office365TypeGroup parentTypeGroup) {
        this.parentTypeGroup = parentTypeGroup;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Office365TypeGroup setName(String name) {
        this.name = name;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public Office365TypeGroup setType(TYPE type) {
        this.type = type;
        return this;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public DateTime getAdded() {
        return added;
    }

    public Office365TypeGroup setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Office365TypeGroup setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Under its parent type group, or directly under the discovery item.
     */
    @Override
    public Hierarchical getParent() {
        return parentTypeGroup != null ? parentTypeGroup : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Recurses upward through the chain. For example, a USER_MAILBOX group under a MAILBOX
        // group under a discovery item is accessible only if both groups have a normal or null
        // condition and the discovery item reports itself accessible. A null condition counts as
        // normal here, and a null parent counts as accessible.
        Hierarchical parent = getParent();
        return (condition == null || condition.isNormal()) && (parent == null || parent.isAccessible());
    }

    @Override
    public String toString() {
        // Prints only the group's own scalar fields, so logging never touches the lazy discovery
        // item or parent.
        return "Office365TypeGroup{id=" + id + ", name='" + name + "', type=" + type + '}';
    }
}
