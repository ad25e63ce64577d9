/*
 * Maps a row of aws_Regions to an entity that sits directly under an AwsDiscoveryItem in the
 * Hierarchical tree. The discovery item serves as the parent and is the item returned by
 * getDiscoveryItem. It also feeds getDisplayName, which combines the item with the uuid instead of
 * using the stored name. Fields are set through fluent setters that return this.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.hypervisors.aws.discovery.core.util.DiscoveryUtils;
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

/**
 * Hibernate reads the fields directly and caches rows in its second-level cache with READ_WRITE
 * concurrency.
 */
@Entity
@Table(name = "aws_Regions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Region implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * Lazy and required: the item is loaded only when first used, for example by getDisplayName or
     * isAccessible, so those calls need an open session or an already initialized item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private AwsDiscoveryItem discoveryItem;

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

    public Region setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        // The display name is computed from uuid and the item's type through
        // DiscoveryUtils.resolveRegionName, so setName does not change it; discoveryItem must be
        // set.
        return DiscoveryUtils.resolveRegionName(uuid, discoveryItem.getType());
    }

    public Region setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Region setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Region setDiscoveryItem(AwsDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Region setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Region setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    @Override
    public Hierarchical getParent() {
        // The region has no intermediate parent; it hangs directly below the discovery item.
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // True only when condition is normal and the discovery item is accessible; condition must
        // be non-null.
        return condition.isNormal() && getParent().isAccessible();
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
    public String toString() {
        // Prints only name and uuid, so printing does not load the lazy discovery item.
        return "Region{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
