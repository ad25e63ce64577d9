/*
 * Maps a row of aws_SecurityGroups to an entity that requires a Region and may also link to a Vpc.
 * Which link is set decides where the group sits in the Hierarchical tree, while the discovery
 * item is always taken from the region. Accessibility checks the group's own condition and then
 * asks the chosen parent.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.utils.ObjectUtils;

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
 * Hibernate reads the fields directly and caches rows in its READ_WRITE second-level cache.
 */
@Entity
@Table(name = "aws_SecurityGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SecurityGroup implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "GroupId", nullable = false)
    private String groupId;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    /**
     * Required and lazy: getDiscoveryItem always goes through it, and getParent does when vpc is
     * null, so it must be set before persisting or using those methods.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RegionId", nullable = false)
    private Region region;

    /**
     * Optional and lazy; a null here is what makes getParent return the region instead.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VpcId", nullable = true)
    private Vpc vpc;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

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

    public SecurityGroup setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public SecurityGroup setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public SecurityGroup setName(String name) {
        this.name = name;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public SecurityGroup setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public SecurityGroup setDescription(String description) {
        this.description = description;
        return this;
    }

    public Region getRegion() {
        return region;
    }

    public SecurityGroup setRegion(Region region) {
        this.region = region;
        return this;
    }

    public Vpc getVpc() {
        return vpc;
    }

    public SecurityGroup setVpc(Vpc vpc) {
        this.vpc = vpc;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public SecurityGroup setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public SecurityGroup setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    // A group that belongs to a VPC hangs under it, otherwise directly under its region
    @Override
    public Hierarchical getParent() {
        return ObjectUtils.firstNonNull(vpc, region);
    }

    @Override
    public boolean isAccessible() {
        // Requires a non-null condition. Example: a group with a normal condition under a VPC that
        // is not accessible is itself not accessible, even if its region is.
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        // Goes through the region even when a VPC is set, so every group reports its region's
        // discovery item; region must be non-null, and calling this loads the lazy region.
        return getRegion().getDiscoveryItem();
    }

    @Override
    public String toString() {
        // Prints only name and uuid, so neither lazy association is loaded.
        return "SecurityGroup{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
