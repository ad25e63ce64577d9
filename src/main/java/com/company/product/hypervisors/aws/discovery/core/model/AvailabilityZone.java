package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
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
 * This class describes availability zone
 */
@Entity
@Table(name = "aws_AvailabilityZones")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AvailabilityZone implements Identifiable, IdentifiableUuid, Hierarchical,
        DiscoveryItemAware<AwsDiscoveryItem>
{
    /**
     * zone ID
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * zone name
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * zone UUID
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * zone state
     */
    @Basic
    @Column(name = "State", nullable = false)
    private String state;

    /**
     * region where zone resides
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RegionId", nullable = false)
    private Region region;

    /**
     * date/time when application was added to database
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * date/time when application info was updated in database
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Null until the row is inserted; IDENTITY generation assigns it.
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * set zone id (PK) and return this instance
     * @param id PK
     * @return current object
     */
    public AvailabilityZone setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * set zone uuid and return this instance
     * @param uuid string
     * @return current object
     */
    public AvailabilityZone setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * set zone name and return this instance
     * @param name string
     * @return current object
     */
    public AvailabilityZone setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * @return zone state
     */
    public String getState() {
        return state;
    }

    /**
     * set zone state and return this instance
     * @param state string
     * @return current object
     */
    public AvailabilityZone setState(String state) {
        // Stored as free text, exactly as given, with no validation.
        this.state = state;
        return this;
    }

    /**
     * @return region where zone resides
     */
    public Region getRegion() {
        return region;
    }

    /**
     * set region where zone resides
     * @param region AWS server region
     * @return current object
     */
    public AvailabilityZone setRegion(Region region) {
        this.region = region;
        return this;
    }

    /**
     * @return date/time when application was added to database
     */
    public DateTime getAdded() {
        return added;
    }

    /**
     * set date/time when application was added to database and return this instance
     * @param added date and time
     * @return current object
     */
    public AvailabilityZone setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    /**
     * @return date/time when application info was updated in database
     */
    public DateTime getUpdated() {
        return updated;
    }

    /**
     * set date/time when application info was updated in database and return this instance
     * @param updated date and time
     * @return current object
     */
    public AvailabilityZone setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * The region is the only parent. Every method that delegates to getParent or getRegion fails
     * with NullPointerException if region is unset.
     */
    @Override
    public Hierarchical getParent() {
        return region;
    }

    /**
     * A zone has no condition of its own, so its accessibility is entirely that of its region.
     */
    @Override
    public boolean isAccessible() {
        return getParent().isAccessible();
    }

    /**
     * Reports the region's condition; there is no condition column for a zone.
     */
    @Override
    public CONDITION getCondition() {
        return getParent().getCondition();
    }

    /**
     * Always throws, because the condition is derived from the region and cannot be set per zone.
     * Change the region's condition instead.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Resolved through the region, which may be loaded lazily here.
     */
    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        return getRegion().getDiscoveryItem();
    }

    /**
     * Uses only plain columns, so printing never loads the lazy region.
     */
    @Override
    public String toString() {
        return "AvailabilityZone{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }

}
