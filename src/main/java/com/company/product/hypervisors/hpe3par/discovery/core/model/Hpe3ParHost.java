/*
 * Persists one host record that belongs to a discovery item, holding a name, a numeric hostId, and
 * added and updated timestamps. COLUMN_DI names the association field for repository queries.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.model;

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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "Hpe3ParHost")
@Table(name="hpe3par_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Hpe3ParHost {

    /** CONSTANTS used in repository queries are defined here. They will need to be changed if any of the member
     *  variables for this class changes.
     */
    public static final String COLUMN_DI = "discoveryItem";

    /**
     * The database generates this on insert, so it is null until the host is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Loaded lazily and not cascaded, so the referenced discovery item is saved separately, not
     * through this host. The join column is not marked non-null, so a host row may exist without
     * an item.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private Hpe3ParDiscoveryItem discoveryItem;

    @Basic
    @Column(name="Name", nullable = false)
    private String name;

    /**
     * Stored apart from the generated id, and required on insert, like the name.
     */
    @Basic
    @Column(name="HostId", nullable = false)
    private Integer hostId;

    /**
     * Uses the same custom DateTime mapping as the discovery item, and both timestamp columns may
     * be null.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    public Long getId() {
        return id;
    }

    public Hpe3ParHost setId(Long id) {
        this.id = id;
        return this;
    }

    public Hpe3ParDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public Hpe3ParHost setDiscoveryItem(Hpe3ParDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public String getName() {
        return name;
    }

    public Hpe3ParHost setName(String name) {
        this.name = name;
        return this;
    }

    public Integer getHostId() {
        return hostId;
    }

    public Hpe3ParHost setHostId(Integer hostId) {
        this.hostId = hostId;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Hpe3ParHost setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Hpe3ParHost setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Prints id, hostId and name only, so it never touches the lazy discoveryItem association.
     */
    @Override
    public String toString() {
        return "Host{" + "id=" + id + ",hostId=" + hostId + ",name='" + name + "'}";
    }
}
