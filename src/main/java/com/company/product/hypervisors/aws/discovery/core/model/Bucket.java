/*
 * Persists one bucket found under a Region. It reaches its account only through that region: both
 * getDiscoveryItem and getParent go via region.getDiscoveryItem, so the hierarchy skips the region
 * level. Accessibility requires the bucket's own stored condition to be normal and the owning
 * account to be accessible.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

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
@Table(name = "aws_Bucket")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Bucket implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem>
{
    /**
     * Matches the name of the region field so that code outside the class can refer to it.
     */
    public static final String COLUMN_REGION = "region";

    @Override
    public Long getId() {
        return id;
    }

    public Bucket setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Bucket setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid()
    {
        return uuid;
    }

    public Bucket setUuid(String uuid)
    {
        this.uuid = uuid;
        return this;
    }

    public Region getRegion() {
        return region;
    }

    public Bucket setRegion(Region region) {
        this.region = region;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Bucket setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Bucket setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Boolean getSupportObjectLock()
    {
        return supportObjectLock;
    }

    public Bucket setSupportObjectLock(Boolean supportObjectLock)
    {
        this.supportObjectLock = supportObjectLock;
        return this;
    }

    /**
     * Relies on region being set; the column is non-null and eagerly fetched, so after loading the
     * chain resolves without a separate query.
     */
    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        return getRegion().getDiscoveryItem();
    }

    /**
     * Returns the account rather than the region, so hierarchy walks go bucket to account
     * directly.
     */
    @Override
    public Hierarchical getParent() {
        return getRegion().getDiscoveryItem();
    }

    /**
     * For example, a bucket with a NORMAL condition under an account whose state is ERROR is not
     * accessible, because the account's derived condition is INACCESSIBLE. The condition column is
     * nullable, and a null condition throws NullPointerException here.
     */
    @Override
    public boolean isAccessible() {
        return this.condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return this.condition;
    }

    /**
     * Unlike the account, the bucket stores its condition directly.
     */
    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Omits the region so that printing a bucket does not walk to its account.
     */
    @Override
    public String toString()
    {
        return "Bucket{" +
                "name='" + name +
                "', uuid='" + uuid +
                '\'' + '}';
    }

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

    /**
     * Many buckets may share one region; this link is the only route to the account.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId", nullable = false)
    private Region region;

    @Basic
    @Column(name = "Condition", nullable = true)
    private CONDITION condition;

    /**
     * Nullable, so the getter may return null as well as true or false.
     */
    @Basic
    @Column(name = "SupportObjectLock", nullable = true)
    private Boolean supportObjectLock;


    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
