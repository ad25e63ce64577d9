/*
 * Maps one row of aws_NetworkInterfaces to a JPA entity that hangs under an Ec2Instance in the
 * Hierarchical tree. Plain fields go straight through fluent setters that return this, so calls
 * can be chained. The private address list is the exception: it is packed into one string column
 * on write and unpacked on each read. Parent, discovery item, subnet and accessibility are not
 * stored here but read through the owning ec2Instance, so that association must be set before
 * those methods are used.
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
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access makes Hibernate read and write the annotated fields directly, so getters and
 * setters can hold logic, such as the address packing below, without changing what is stored.
 * READ_WRITE keeps rows in Hibernate's second-level cache.
 */
@Entity
@Table(name = "aws_NetworkInterfaces")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NetworkInterface implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem> {

    /**
     * IDENTITY leaves id null on a new object until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "NetworkInterfaceId", nullable = false)
    private String networkInterfaceId;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * Required owner; with no fetch attribute a ManyToOne loads eagerly by JPA default, so the
     * instance is loaded together with the interface.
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

    @Basic
    @Column(name = "MacAddress", nullable = false)
    private String macAddress;

    /**
     * Holds the joined form written by setPrivateIpAddresses; read it through
     * getPrivateIpAddresses rather than directly.
     */
    @Basic
    @Column(name = "PrivateIpAddresses", nullable = true)
    private String privateIpAddresses;

    @Basic
    @Column(name = "AvailabilityZoneId", nullable = true)
    private String availabilityZoneId;

    @Basic
    @Column(name = "SubnetId", nullable = true)
    private String subnetId;

    @Basic
    @Column(name = "VpcId", nullable = true)
    private String vpcId;

    /**
     * Kept as one raw string; unlike the address column it is neither split nor joined here.
     */
    @Basic
    @Column(name = "SecurityGroupIds", nullable = true)
    private String securityGroupIds;

    @Override
    public Long getId() {
        return id;
    }

    public NetworkInterface setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public NetworkInterface setName(String name) {
        this.name = name;
        return this;
    }

    public String getNetworkInterfaceId() {
        return networkInterfaceId;
    }

    public NetworkInterface setNetworkInterfaceId(String networkInterfaceId) {
        this.networkInterfaceId = networkInterfaceId;
        return this;
    }

    public Ec2Instance getEc2Instance() {
        return ec2Instance;
    }

    public NetworkInterface setEc2Instance(Ec2Instance ec2Instance) {
        this.ec2Instance = ec2Instance;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public NetworkInterface setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public NetworkInterface setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public NetworkInterface setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public NetworkInterface setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    // Addresses are persisted as a single semicolon-separated column
    public List<String> getPrivateIpAddresses() {
        // A fresh list is built on each call, so edits to it are not written back; pass the edited
        // list to setPrivateIpAddresses. A null or empty column gives an empty list. Example:
        // "a;b" gives [a, b]; String.split drops trailing empty parts, so "a;" gives [a] while
        // "a;;b" gives [a, , b].
        List<String> result = new ArrayList<>(1);
        if (privateIpAddresses != null && !privateIpAddresses.isEmpty()) {
            result.addAll(Arrays.asList(privateIpAddresses.split(";")));
        }
        return result;
    }

    public NetworkInterface setPrivateIpAddresses(List<String> privateIpAddresses) {
        // The list must not be null, since String.join would throw; an empty list reads back as an
        // empty list. An element that itself holds ";" comes back from the getter as two elements.
        this.privateIpAddresses = String.join(";", privateIpAddresses);
        return this;
    }

    public String getAvailabilityZoneId() {
        return availabilityZoneId;
    }

    public NetworkInterface setAvailabilityZoneId(String availabilityZoneId) {
        this.availabilityZoneId = availabilityZoneId;
        return this;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public NetworkInterface setSubnetId(String subnetId) {
        this.subnetId = subnetId;
        return this;
    }

    public String getVpcId() {
        return vpcId;
    }

    public NetworkInterface setVpcId(String vpcId) {
        this.vpcId = vpcId;
        return this;
    }

    public String getSecurityGroupIds() {
        return securityGroupIds;
    }

    public NetworkInterface setSecurityGroupIds(String securityGroupIds) {
        this.securityGroupIds = securityGroupIds;
        return this;
    }

    /**
     * Resolved through the owning instance, not from the subnetId column, so the two can disagree;
     * returns null when there is no instance or the instance has no subnet.
     */
    public Subnet getSubnet() {
        if (ec2Instance != null && ec2Instance.getSubnet() != null) {
            return ec2Instance.getSubnet();
        }
        return null;
    }

    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        // Needs ec2Instance set; the interface reports the same discovery item as its instance.
        return ec2Instance.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        return ec2Instance;
    }

    @Override
    public boolean isAccessible() {
        // Requires a non-null condition; the interface is accessible only when its own condition
        // is normal and its parent instance reports itself accessible.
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
    public String toString() {
        // Prints only name and uuid and leaves the ec2Instance association untouched.
        return "NetworkInterface{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
