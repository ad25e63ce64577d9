/*
 * Persists one discovered AWS VPC as a JPA entity in table aws_Vpcs, held in Hibernate's
 * second-level cache with read-write concurrency. A Vpc sits between its Region and the Subnets
 * that point to it. It takes its discovery item from the Region and is accessible only while its
 * own condition is normal and the Region is accessible, and Subnet builds its own answers on both.
 * Setters other than setCondition return this so a Vpc can be filled in one chained expression.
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
@Table(name = "aws_Vpcs")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Vpc implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem> {

    /**
     * Hold the Java field names createdByProduct, region and condition for queries that address
     * fields by name; renaming a field means updating its constant.
     */
    public static final String CREATED_BY_PRODUCT_FIELD = "createdByProduct";
    public static final String REGION_FIELD = "region";
    public static final String CONDITION_FIELD = "condition";

    /**
     * Filled by the database identity column on insert, and null on a Vpc that has not been
     * persisted.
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
     * Cloud-side VPC id, distinct from the uuid and from the database id above.
     */
    @Basic
    @Column(name = "VpcId", nullable = false)
    private String vpcId;

    @Basic
    @Column(name = "CidrBlock", nullable = true)
    private String cidrBlock;

    /**
     * Declared non-nullable, so set it to true or false before persisting.
     */
    @Basic
    @Column(name = "CreatedByProduct", nullable = false)
    private Boolean createdByProduct;

    /**
     * Lazy, so a loaded Vpc may hold an uninitialized Hibernate proxy for its Region that is read
     * from the database only when a method on it runs inside an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RegionId", nullable = false)
    private Region region;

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

    public Vpc setId(final Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Vpc setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getVpcId() {
        return vpcId;
    }

    public Vpc setVpcId(final String vpcId) {
        this.vpcId = vpcId;
        return this;
    }

    public String getCidrBlock() {
        return cidrBlock;
    }

    public Vpc setCidrBlock(String cidrBlock) {
        this.cidrBlock = cidrBlock;
        return this;
    }

    public Boolean getCreatedByProduct() {
        return createdByProduct;
    }

    public Vpc setCreatedByProduct(Boolean createdByProduct) {
        this.createdByProduct = createdByProduct;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Vpc setName(final String name) {
        this.name = name;
        return this;
    }

    public Region getRegion() {
        return region;
    }

    public Vpc setRegion(final Region enterpriseRegion) {
        this.region = enterpriseRegion;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Vpc setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Vpc setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return this.region;
    }

    /**
     * Stops early: when this Vpc's condition is not normal, the Region is never consulted and its
     * lazy proxy stays unloaded. The condition must be set, or this call throws
     * NullPointerException.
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
     * Goes through getRegion(), so region must be set. Subnet.getDiscoveryItem calls this, which
     * makes each Vpc and each Subnet under it report whatever the Region returns.
     */
    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        return getRegion().getDiscoveryItem();
    }

    /**
     * Prints only name and uuid, so logging a Vpc never initializes its lazy Region.
     */
    @Override
    public String toString() {
        return "Vpc{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
