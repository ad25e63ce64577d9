/*
 * Persists one discovered AWS subnet as a JPA entity in table aws_Subnets, held in Hibernate's
 * second-level cache with read-write concurrency. Each subnet hangs under one Vpc through a lazily
 * loaded many-to-one link. Both its discovery item and its accessibility are found by walking up
 * that link to the Vpc, and from there to the Vpc's Region. Setters return this so a subnet can be
 * filled in one chained expression; setCondition returns void because the interface method it
 * overrides does.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;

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
@Table(name = "aws_Subnets")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Subnet implements IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem>, Net {

    /**
     * These strings equal the Java field names, not the column names, so queries that address
     * fields through them break if a field is renamed without updating the matching constant.
     */
    public static final String CREATED_BY_PRODUCT_FIELD = "createdByProduct";
    public static final String VPC_FIELD = "vpc";
    public static final String CONDITION_FIELD = "condition";
    public static final String SUBNET_ID_FIELD = "subnetId";

    /**
     * Assigned by the database identity column on insert, so it stays null on a new subnet until
     * the subnet is persisted.
     */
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

    /**
     * Cloud-side subnet id, kept apart from both the uuid and the database id; SUBNET_ID_FIELD
     * names this field for queries.
     */
    @Basic
    @Column(name = "SubnetId", nullable = false)
    private String subnetId;

    @Basic
    @Column(name = "AvailabilityZoneId", nullable = true)
    private String availabilityZoneId;

    @Basic
    @Column(name = "CidrBlock", nullable = true)
    private String cidrBlock;

    /**
     * Declared non-nullable, so set it to true or false before persisting a subnet.
     */
    @Basic
    @Column(name = "CreatedByProduct", nullable = false)
    private Boolean createdByProduct;

    /**
     * Lazy, so on a loaded subnet this may hold an uninitialized Hibernate proxy that is read from
     * the database only when one of its methods runs inside an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VpcId", nullable = false)
    private Vpc vpc;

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

    public Subnet setId(final Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Subnet setName(final String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Subnet setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public Subnet setSubnetId(final String subnetId) {
        this.subnetId = subnetId;
        return this;
    }

    public String getAvailabilityZoneId() {
        return availabilityZoneId;
    }

    public Subnet setAvailabilityZoneId(final String availabilityZoneId) {
        this.availabilityZoneId = availabilityZoneId;
        return this;
    }

    public String getCidrBlock() {
        return cidrBlock;
    }

    public Subnet setCidrBlock(final String cidrBlock) {
        this.cidrBlock = cidrBlock;
        return this;
    }

    public Boolean getCreatedByProduct() {
        return createdByProduct;
    }

    public Subnet setCreatedByProduct(final Boolean createdByProduct) {
        this.createdByProduct = createdByProduct;
        return this;
    }

    public Vpc getVpc() {
        return vpc;
    }

    public Subnet setVpc(final Vpc vpc) {
        this.vpc = vpc;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Subnet setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Subnet setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Delegates two levels up, because Vpc.getDiscoveryItem in turn asks its Region, so a subnet
     * reports whatever its Region returns; vpc must be set.
     */
    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        return getVpc().getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        return this.vpc;
    }

    /**
     * True only when this subnet's condition is normal and its Vpc is accessible, which in turn
     * needs the Vpc's own condition to be normal and its Region to be accessible. The && stops
     * early, so a subnet whose condition is not normal never loads its lazy Vpc.
     */
    @Override
    public boolean isAccessible() {
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(final CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Prints only name and uuid, so logging a subnet never touches the lazy vpc association.
     */
    @Override
    public String toString() {
        return "Subnet{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
