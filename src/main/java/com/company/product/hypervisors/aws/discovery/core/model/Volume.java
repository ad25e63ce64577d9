/*
 * Persists one discovered AWS volume as a JPA entity in table aws_Volumes, and exposes it through
 * VmVirtualDisk as a disk of its owning Ec2Instance. The volume hangs under that instance and
 * takes its discovery item and part of its accessibility from it. Size is stored once, in whole
 * gigabytes, and the byte and kilobyte figures are worked out from it on each call. The disk
 * identifier handed out is the cloud volume id, not the uuid. Setters other than setCondition
 * return this for chaining.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
@Table(name = "aws_Volumes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Volume implements IdentifiableUuid, DiscoveryItemAware<AwsDiscoveryItem>, VmVirtualDisk {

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
    @Column(name = "VolumeId", nullable = false)
    private String volumeId;

    /**
     * With no fetch type given, the JPA default for many-to-one is eager, so loading a volume also
     * loads its instance, unlike the lazy parent links on Subnet and Vpc.
     */
    @ManyToOne
    @JoinColumn(name = "Ec2InstanceId", nullable = false)
    private Ec2Instance ec2Instance;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Whole gigabytes only; getSizeInByte and getCapacityInKb unbox this value, so both throw
     * NullPointerException while it is unset.
     */
    @Basic
    @Column(name = "SizeInGb", nullable = false)
    private Long sizeInGb;

    @Basic
    @Column(name = "Device")
    private String device;

    /**
     * Nullable, so an unset root flag is stored as NULL and comes back as null rather than false.
     */
    @Basic
    @Column(name = "IsRoot", nullable = true)
    private Boolean isRoot;

    @Basic
    @Column(name = "MarketplaceId", nullable = true)
    private String marketplaceId;

    @Override
    public Long getId() {
        return id;
    }

    public Volume setId(final Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Volume setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public Volume setVolumeId(String volId) {
        this.volumeId = volId;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Volume setName(final String name) {
        this.name = name;
        return this;
    }

    public Ec2Instance getEc2Instance() {
        return ec2Instance;
    }

    public Volume setEc2Instance(final Ec2Instance ec2Instance) {
        this.ec2Instance = ec2Instance;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Volume setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Volume setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getSizeInGb() {
        return sizeInGb;
    }

    /**
     * Multiplies in long after unboxing: 8 GB gives 8 × 1024 × 1024 × 1024 = 8589934592 bytes. The
     * product overflows only from 2^33 GB upward.
     */
    public Long getSizeInByte() {
        return sizeInGb * 1024 * 1024 * 1024;
    }

    public Volume setSizeInGb(final Long sizeInGb) {
        this.sizeInGb = sizeInGb;
        return this;
    }

    public String getDevice() {
        return device;
    }

    public Volume setDevice(final String device) {
        this.device = device;
        return this;
    }

    /**
     * Delegates to the owning instance, so ec2Instance must be set.
     */
    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        return getEc2Instance().getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        return this.ec2Instance;
    }

    /**
     * True only when the volume's condition is normal and its Ec2Instance reports itself
     * accessible; the instance is not consulted when the volume's own condition is not normal.
     */
    @Override
    public boolean isAccessible() {
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(final Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    public Boolean getIsRoot() {
        return isRoot;
    }

    public Volume setIsRoot(final Boolean isRoot) {
        this.isRoot = isRoot;
        return this;
    }

    public String getMarketplaceId() {
        return marketplaceId;
    }

    public Volume setMarketplaceId(final String marketplaceId) {
        this.marketplaceId = marketplaceId;
        return this;
    }

    /**
     * Returns a boxed Boolean that is never null. It is true as soon as any marketplace id, even
     * an empty one, has been set.
     */
    public Boolean hasMarketplaceId() {
        return marketplaceId != null;
    }

    /**
     * Scales the same stored size by 1024 twice: 8 GB gives 8 × 1024 × 1024 = 8388608 KB.
     */
    @Override
    public Long getCapacityInKb() {
        return this.sizeInGb * 1024 * 1024;
    }

    /**
     * No allocated size is stored on a volume, so this always returns the NO_DATA marker from
     * CommonConstants, widened to long, instead of a measured figure.
     */
    @Override
    public Long getAllocatedInKb() {
        return (long) CommonConstants.NO_DATA;
    }

    /**
     * The identifier exposed through VmVirtualDisk is the cloud volume id, not the uuid or the
     * database id.
     */
    @Override
    public String getDiskIdentifier() {
        return this.volumeId;
    }

    /**
     * Always true; no field on a volume marks it as invalid.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Prints only name and uuid, leaving out the instance and the size.
     */
    @Override
    public String toString() {
        return "Volume{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
