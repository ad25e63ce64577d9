/*
 * Stores one Microsoft 365 group of the tenant as a JPA entity under its discovery item, which is
 * both its owner and its parent in the hierarchy. Discovery fills it through the chained setters.
 * isAccessible combines the group's own condition with the state of that item. Through O365Item,
 * licensing sees the group by its guid.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.interfaces.HasDescription;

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

import java.util.Collections;
import java.util.Set;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A Microsoft 365 group of the tenant. Its mailbox, drive and site are discovered as their own
 * objects; the group itself counts no licensed users.
 */
@Entity
@Table(name = "office365_Groups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Office365Group implements O365Item, Identifiable, Hierarchical, DiscoveryItemAware<Office365DiscoveryItem>, HasDescription {

    /**
     * Entity attribute names for queries on the owning item and the guid. They must match the
     * field names.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_GUID = "guid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Loaded lazily, so getParent and isAccessible may need an open persistence session to reach
     * the item's state.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Guid", nullable = false)
    private String guid;

    @Basic
    @Column(name = "Mail")
    private String mail;

    /**
     * A primitive, so a new group counts as not mail-enabled until the setter runs.
     */
    @Basic
    @Column(name = "MailEnabled", nullable = false)
    private boolean mailEnabled;

    /**
     * The column allows at most 4096 characters; longer descriptions must be cut before saving.
     */
    @Basic
    @Column(name = "Description", length = 4096)
    private String description;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public Office365Group setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public Office365Group setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Office365Group setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public Office365Group setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    public String getMail() {
        return mail;
    }

    public Office365Group setMail(String mail) {
        this.mail = mail;
        return this;
    }

    public boolean getMailEnabled() {
        return mailEnabled;
    }

    public Office365Group setMailEnabled(boolean mailEnabled) {
        this.mailEnabled = mailEnabled;
        return this;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public Office365Group setDescription(String description) {
        this.description = description;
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

    public Office365Group setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Office365Group setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        // Null until setDiscoveryItem is called.
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Needs both a condition and a discovery item; if either is missing this throws
        // NullPointerException. A normal group still gives false when its item's state is anything
        // but OK.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // An immutable empty set, so callers must not add to it.
        return Collections.emptySet();
    }

    @Override
    public String toString() {
        // Reads only plain fields and never the lazily loaded discovery item, so printing a group
        // needs no database access.
        return "Office365Group{id=" + id + ", name='" + name + "', guid='" + guid + "', mail='" + mail + "'}";
    }
}
