/*
 * Maps one child row of a failover action's container list. The row names a source container by
 * sourceVid and holds where and how it should land at the target: path, instance type, network,
 * subnet, availability zone, security groups, key pair and access type. The parent's containers
 * mapping writes the row's foreign key, and the back-reference here is read-only. By implementing
 * SourceContainer, code that works on generic containers can read and fill it, but three interface
 * properties have no column and read back as null. Instances may be held in Hibernate's read-write
 * second-level cache.
 */
package com.company.product.services.job.management.core.model;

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

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "SiteRecoveryFailoverActionDetailsContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SiteRecoveryFailoverActionDetailsContainer implements SourceContainer {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * With insertable and updatable false, this field only reflects the join column. Setting it in
     * Java writes nothing; the column is filled because the entity sits in the parent's containers
     * list. Being lazy, it loads on first access, which needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId", insertable = false, updatable = false)
    private SiteRecoveryFailoverActionDetails siteRecoveryFailoverActionDetails;

    /**
     * Declared not null, as is sourceVid, so a row cannot be stored until both are set.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "TargetPath", nullable = true)
    private String targetPath;

    @Basic
    @Column(name = "TargetInstanceType", nullable = true)
    private String targetInstanceType;

    @Basic
    @Column(name = "LaunchIntoEc2Classic", nullable = true)
    private Boolean launchIntoEc2Classic;

    @Basic
    @Column(name = "TargetLuVid", nullable = true)
    private String targetLuVid;

    @Basic
    @Column(name = "TargetVpcVid", nullable = true)
    private String targetVpcVid;

    @Basic
    @Column(name = "TargetSubnetVid", nullable = true)
    private String targetSubnetVid;

    @Basic
    @Column(name = "TargetAvailabilityZoneVid", nullable = true)
    private String targetAvailabilityZoneVid;

    /**
     * A single text column; whatever splitting into separate security group ids is needed happens
     * outside this class.
     */
    @Basic
    @Column(name = "TargetSecurityGroupVids", nullable = true)
    private String targetSecurityGroupVids;

    @Basic
    @Column(name = "TargetKeyPairVid", nullable = true)
    private String targetKeyPairVid;

    @Basic
    @Column(name = "TargetInstanceAccessType", nullable = true)
    private String targetInstanceAccessType;

    public SiteRecoveryFailoverActionDetailsContainer() {
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return sourceVid;
    }

    /**
     * Like the other interface setters, this returns the SourceContainer type, so a chain
     * continuing after it can only call interface methods.
     */
    public SourceContainer setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    @Override
    public SourceContainer setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    @Override
    public SourceContainer setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    @Override
    public List<String> getTargetVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetVid(List<String> targetVid) {
        return this;
    }

    @Override
    public String getTargetInstanceType() {
        return targetInstanceType;
    }

    @Override
    public SourceContainer setTargetInstanceType(String targetInstanceType) {
        this.targetInstanceType = targetInstanceType;
        return this;
    }

    @Override
    public Boolean getLaunchIntoEc2Classic() {
        return launchIntoEc2Classic;
    }

    @Override
    public SourceContainer setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic) {
        this.launchIntoEc2Classic = launchIntoEc2Classic;
        return this;
    }

    @Override
    public String getTargetPath() {
        return targetPath;
    }

    @Override
    public SourceContainer setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    @Override
    public String getTargetStorageVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetStorageVid(String targetStorageVid) {
        return this;
    }

    @Override
    public String getTargetVmFolderVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetVmFolderVid(String targetVmFolderVid) {
        return this;
    }

    public SiteRecoveryFailoverActionDetails getSiteRecoveryFailoverActionDetails() {
        return siteRecoveryFailoverActionDetails;
    }

    /**
     * Unlike the interface setters, this returns the concrete type. It changes only the in-memory
     * reference, because the mapped column is neither inserted nor updated from this field.
     */
    public SiteRecoveryFailoverActionDetailsContainer setSiteRecoveryFailoverActionDetails(SiteRecoveryFailoverActionDetails siteRecoveryFailoverActionDetails) {
        this.siteRecoveryFailoverActionDetails = siteRecoveryFailoverActionDetails;
        return this;
    }

    @Override
    public String getTargetLuVid() {
        return targetLuVid;
    }

    @Override
    public SourceContainer setTargetLuVid(String targetLuVid) {
        this.targetLuVid = targetLuVid;
        return this;
    }

    @Override
    public String getTargetVpcVid() {
        return targetVpcVid;
    }

    @Override
    public SourceContainer setTargetVpcVid(String targetVpcVid) {
        this.targetVpcVid = targetVpcVid;
        return this;
    }

    @Override
    public String getTargetSubnetVid() {
        return targetSubnetVid;
    }

    @Override
    public SourceContainer setTargetSubnetVid(String targetSubnetVid) {
        this.targetSubnetVid = targetSubnetVid;
        return this;
    }

    @Override
    public String getTargetAvailabilityZoneVid() {
        return targetAvailabilityZoneVid;
    }

    @Override
    public SourceContainer setTargetAvailabilityZoneVid(String targetAvailabilityZoneVid) {
        this.targetAvailabilityZoneVid = targetAvailabilityZoneVid;
        return this;
    }

    @Override
    public String getTargetSecurityGroupVids() {
        return targetSecurityGroupVids;
    }

    @Override
    public SourceContainer setTargetSecurityGroupVids(String targetSecurityGroupVids) {
        this.targetSecurityGroupVids = targetSecurityGroupVids;
        return this;
    }

    @Override
    public String getTargetKeyPairVid() {
        return targetKeyPairVid;
    }

    @Override
    public SourceContainer setTargetKeyPairVid(String targetKeyPairVid) {
        this.targetKeyPairVid = targetKeyPairVid;
        return this;
    }

    @Override
    public String getTargetInstanceAccessType() {
        return targetInstanceAccessType;
    }

    @Override
    public SourceContainer setTargetInstanceAccessType(String targetInstanceAccessType) {
        this.targetInstanceAccessType = targetInstanceAccessType;
        return this;
    }

    @Override
    public String toString() {
        return "SiteRecoveryFailoverActionDetailsContainer{" +
                "id=" + id +
                ", position=" + position +
                ", sourceVid='" + sourceVid + '\'' +
                ", targetInstanceType='" + targetInstanceType + '\'' +
                ", launchIntoEc2Classic=" + launchIntoEc2Classic +
                ", targetPath='" + targetPath + '\'' +
                ", targetLuVid='" + targetLuVid + '\'' +
                ", targetVpcVid='" + targetVpcVid + '\'' +
                ", targetSubnetVid='" + targetSubnetVid + '\'' +
                ", targetAvailabilityZoneVid='" + targetAvailabilityZoneVid + '\'' +
                ", targetSecurityGroupVids='" + targetSecurityGroupVids + '\'' +
                ", targetKeyPairVid='" + targetKeyPairVid + '\'' +
                ", targetInstanceAccessType='" + targetInstanceAccessType + '\'' +
                '}';
    }
}
