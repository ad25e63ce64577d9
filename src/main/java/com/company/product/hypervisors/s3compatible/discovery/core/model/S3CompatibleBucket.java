/*
 * Persists one bucket as a row of s3Compatible_Bucket, read and written through its fields and
 * kept in Hibernate's read-write second-level cache. Each bucket belongs to exactly one region,
 * and both its discovery item and its hierarchy parent are reached through that region. The region
 * must therefore be set before getDiscoveryItem, getParent or isAccessible are called. The setters
 * return the bucket itself for chaining, except setCondition, whose void form comes from
 * Hierarchical. Added and Updated are stored as millisecond longs through a custom Hibernate type.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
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

@Entity
@Table(name = "s3Compatible_Bucket")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class S3CompatibleBucket implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<S3CompatibleDiscoveryItem> {

    /**
     * Equals the name of the region field, so queries can address the association by this property
     * name.
     */
    public static final String COLUMN_REGION = "region";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")            private Long            id;
    @Basic
    @Column(name = "Uuid",      nullable = false)           private String          uuid;
    @Basic
    @Column(name = "Name",      nullable = false)           private String          name;
    /**
     * Loaded eagerly together with the bucket, so getDiscoveryItem and getParent can walk up to
     * the account; the join column is required.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId", nullable = false)        private S3CompatibleRegion    region;
    @Basic
    @Column(name = "Condition", nullable = false)           private CONDITION       condition;
    @Basic
    @Column(name = "SupportObjectLock", nullable = false)   private Boolean         supportObjectLock;
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") private DateTime added;
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public S3CompatibleBucket setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public S3CompatibleBucket setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public S3CompatibleBucket setName(String name) {
        this.name = name;
        return this;
    }

    public S3CompatibleRegion getRegion() {
        return region;
    }

    public S3CompatibleBucket setRegion(S3CompatibleRegion region) {
        this.region = region;
        return this;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    public Boolean getSupportObjectLock() {
        return supportObjectLock;
    }

    public S3CompatibleBucket setSupportObjectLock(Boolean supportObjectLock) {
        this.supportObjectLock = supportObjectLock;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public S3CompatibleBucket setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public S3CompatibleBucket setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public S3CompatibleDiscoveryItem getDiscoveryItem() {
        return getRegion().getDiscoveryItem();
    }

    /**
     * Skips the region level: the parent of a bucket is the discovery item, the same object
     * getDiscoveryItem returns.
     */
    @Override
    public Hierarchical getParent() {
        return getRegion().getDiscoveryItem();
    }

    @Override
    public boolean isAccessible() {
        // A bucket counts as accessible only when its own condition is normal and the discovery
        // item above it is accessible; for example, a normal bucket under an account whose state
        // is ERROR is not accessible.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        return "S3CompatibleBucket{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
