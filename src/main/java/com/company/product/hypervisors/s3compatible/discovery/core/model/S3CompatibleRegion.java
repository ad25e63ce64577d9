/*
 * Persists one region of an S3 compatible account as a row of s3Compatible_Regions, cached
 * read-write in Hibernate's second-level cache. Each region references its discovery item, which
 * is also its hierarchy parent. It owns the buckets whose region field points back at it. Setters
 * other than setId and setCondition return the region for chaining. Added and Updated are stored
 * as millisecond longs through a custom Hibernate type.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * This class represents a region in S3 compatible
 */
@Entity
@Table(name = "s3Compatible_Regions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class S3CompatibleRegion implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<S3CompatibleDiscoveryItem> {

    /**
     * Property names matching the uuid and discoveryItem fields, usable when querying regions by
     * those properties.
     */
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_DISCOVERY_ITEM = "discoveryItem";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")                private Long            id;
    @Basic
    @Column(name = "Uuid",      nullable = false)
    private String          uuid;
    @Basic
    @Column(name = "Name",      nullable = false)
    private String          name;
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION       condition;
    /**
     * Eagerly loaded and required, so every region carries its account for getParent,
     * getDiscoveryItem and isAccessible.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private S3CompatibleDiscoveryItem   discoveryItem;
    /**
     * The inverse side of the bucket's region association: bucket rows own the foreign key, so
     * adding a bucket here without setting its region does not link it. All operations cascade
     * from a region to its buckets, and the list follows the JPA default of lazy fetching for
     * one-to-many.
     */
    @OneToMany(mappedBy = "region", cascade = CascadeType.ALL)
    private List<S3CompatibleBucket>    buckets;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") private DateTime added;
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Unlike the other setters, returns nothing, so it cannot be chained.
     */
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public S3CompatibleRegion setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public S3CompatibleRegion setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public S3CompatibleDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public S3CompatibleRegion setDiscoveryItem(S3CompatibleDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public S3CompatibleRegion setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public S3CompatibleRegion setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public List<S3CompatibleBucket> getBuckets() {
        return buckets;
    }

    public S3CompatibleRegion setBuckets(List<S3CompatibleBucket> buckets) {
        this.buckets = buckets;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // Accessible only when this region's condition is normal and its account is accessible; a
        // normal region under an account whose state record is missing is not accessible.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        return "S3CompatibleRegion{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
