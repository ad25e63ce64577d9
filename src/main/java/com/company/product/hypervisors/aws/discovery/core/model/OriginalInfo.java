/*
 * Stores a flat set of optional string values, namely a name, an instance type and several Vid
 * strings, as one row of aws_Ec2InstanceOriginalInfo. It has no associations and no logic: each
 * field has a getter and a fluent setter that returns this, so a row can be filled in one chained
 * expression, and toString lists most of the values.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * JPQL queries must use the explicit entity name AwsEc2InstanceOriginalInfo, not the class name.
 * Hibernate accesses the fields directly and keeps rows in its READ_WRITE second-level cache.
 */
@Entity(name = "AwsEc2InstanceOriginalInfo")
@Table(name = "aws_Ec2InstanceOriginalInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OriginalInfo {

    /**
     * Assigned by the database on insert via IDENTITY, so it is null on a newly built object.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * None of these columns declares nullable, so JPA's default allows null in each of them.
     */
    @Basic
    @Column(name = "Vid")
    private String vid;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "LuVid")
    private String luVid;

    @Basic
    @Column(name = "KeyPairVid")
    private String keyPairVid;

    @Basic
    @Column(name = "SubnetVid")
    private String subnetVid;

    @Basic
    @Column(name = "AvailabilityZoneVid")
    private String availabilityZoneVid;

    @Basic
    @Column(name = "InstanceType")
    private String instanceType;

    /**
     * A single string column; whatever list it may hold is not split or joined here.
     */
    @Basic
    @Column(name = "SecurityGroupVids")
    private String securityGroupVids;

    public Long getId() {
        return id;
    }

    public OriginalInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public String getVid() {
        return vid;
    }

    public OriginalInfo setVid(String vid) {
        this.vid = vid;
        return this;
    }

    public String getName() {
        return name;
    }

    public OriginalInfo setName(String name) {
        this.name = name;
        return this;
    }

    public String getLuVid() {
        return luVid;
    }

    public OriginalInfo setLuVid(String luVid) {
        this.luVid = luVid;
        return this;
    }

    public String getKeyPairVid() {
        return keyPairVid;
    }

    public OriginalInfo setKeyPairVid(String keyPairVid) {
        this.keyPairVid = keyPairVid;
        return this;
    }

    public String getSubnetVid() {
        return subnetVid;
    }

    public OriginalInfo setSubnetVid(String subnetVid) {
        this.subnetVid = subnetVid;
        return this;
    }

    public String getAvailabilityZoneVid() {
        return availabilityZoneVid;
    }

    public OriginalInfo setAvailabilityZoneVid(String availabilityZoneVid) {
        this.availabilityZoneVid = availabilityZoneVid;
        return this;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public OriginalInfo setInstanceType(String instanceType) {
        this.instanceType = instanceType;
        return this;
    }

    public String getSecurityGroupVids() {
        return securityGroupVids;
    }

    public OriginalInfo setSecurityGroupVids(String securityGroupVids) {
        this.securityGroupVids = securityGroupVids;
        return this;
    }

    @Override
    public String toString() {
        // Prints every value except id and name.
        return "AwsEc2InstanceOriginalInfo{" +
                "vid='" + vid + '\'' +
                ", luVid='" + luVid + '\'' +
                ", keyPairVid='" + keyPairVid + '\'' +
                ", subnetVid='" + subnetVid + '\'' +
                ", availabilityZoneVid='" + availabilityZoneVid + '\'' +
                ", instanceType='" + instanceType + '\'' +
                ", securityGroupVids='" + securityGroupVids + '\'' +
                '}';
    }
}
