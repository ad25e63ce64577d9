/*
 * Persists one source container of a failback job: its position, its source VID and its target
 * placement settings (instance type, path, storage, LU, VM folder, and network and access
 * identifiers). Rows are created and deleted through the owning failback entity's containers list,
 * which writes the parent key, while the back-reference here is read-only. The setters implement
 * SourceContainer and return that interface for chaining, so a class-specific setter cannot follow
 * one of them in a chain without a cast.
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

/**
 * READ_WRITE caching keeps second-level cache entries consistent under concurrent Hibernate
 * updates by locking them while they are written. Updates that bypass Hibernate, such as direct
 * SQL, leave the cached rows stale.
 */
@Entity
@Table(name = "SiteRecoveryFailbackActionDetailsContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SiteRecoveryFailbackActionDetailsContainer implements SourceContainer {

    /**
     * The id of this object
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The SiteRecoveryFailbackActionDetails this object belongs to
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryFailbackActionDetailsId", insertable = false, updatable = false)
    private SiteRecoveryFailbackActionDetails siteRecoveryFailbackActionDetails;

    /**
     * Position in the Failback flow
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * VID of the successfully replicated Source object in the Source cloud
     */
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Type of Target instance (AWS)
     */
    @Basic
    @Column(name = "TargetInstanceType", nullable = true)
    private String targetInstanceType;

    /**
     * True if instances are to be launched in the Ec2Classic platform (AWS)
     */
    @Basic
    @Column(name = "LaunchIntoEc2Classic", nullable = true)
    private Boolean launchIntoEc2Classic;

    /**
     * Target path if it's a file SourceObject
     */
    @Basic
    @Column(name = "TargetPath", nullable = true)
    private String targetPath;

    /**
     * VID of the Target helper Volume/Datastore for the File
     */
    @Basic
    @Column(name = "TargetStorageVid", nullable = true)
    private String targetStorageVid;

    /**
     * VID of FlashCross LU/Datastore.
     */
    @Basic
    @Column(name = "TargetLuVid", nullable = true)
    private String targetLuVid;

    /**
     * VID of the VM folder.
     */
    @Basic
    @Column(name = "TargetVmFolderVid", nullable = true)
    private String targetVmFolderVid;

    /**
     * VID of the VPC (AWS)
     */
    @Basic
    @Column(name = "TargetVpcVid", nullable = true)
    private String targetVpcVid;

    /**
     * VID of the Subnet (AWS)
     */
    @Basic
    @Column(name = "TargetSubnetVid", nullable = true)
    private String targetSubnetVid;

    /**
     * VID of the Availability Zone VID (AWS)
     */
    @Basic
    @Column(name = "TargetAvailabilityZoneVid", nullable = true)
    private String targetAvailabilityZoneVid;

    /**
     * VIDs of the Security Groups (AWS)
     */
    @Basic
    @Column(name = "TargetSecurityGroupVids", nullable = true)
    private String targetSecurityGroupVids;

    /**
     * VID of Key Pair (AWS)
     */
    @Basic
    @Column(name = "TargetKeyPairVid", nullable = true)
    private String targetKeyPairVid;

    /**
     * The Instance access type (AWS)
     */
    @Basic
    @Column(name = "TargetInstanceAccessType", nullable = true)
    private String targetInstanceAccessType;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * The name reported through SourceContainer is the source VID itself, so two containers with
     * the same source VID report the same name.
     */
    @Override
    public String getName() {
        return sourceVid;
    }

    /**
     * Returns SourceContainer rather than this class, so a chain that starts with setId cannot
     * reach setSiteRecoveryFailbackActionDetails without a cast.
     */
    public SourceContainer setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    /**
     * Position and sourceVid map to non-null columns, so both must be set before the container is
     * saved or the insert fails.
     */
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

    /**
     * This entity has no target VID column, so this always returns null, whatever setTargetVid was
     * given.
     */
    @Override
    public List<String> getTargetVid() {
        return null;
    }

    /**
     * Discards its argument and stores nothing. It returns this only so that chained calls keep
     * working.
     */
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

    /**
     * A boxed Boolean, so it can be null as well as true or false when the column was never set.
     */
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

    /**
     * The target path and the storage, LU and folder VIDs are independent nullable strings, and
     * nothing in the entity requires any of them.
     */
    @Override
    public SourceContainer setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    /**
     * The parent is fetched lazily, so reading it outside an open session can fail with a lazy
     * initialization error.
     */
    public SiteRecoveryFailbackActionDetails getSiteRecoveryFailbackActionDetails() {
        return siteRecoveryFailbackActionDetails;
    }

    /**
     * Returns this concrete class, unlike the SourceContainer setters. It changes only the
     * in-memory reference, because the join column is neither insertable nor updatable, so moving
     * a container to another parent has to go through the parents' containers lists.
     */
    public SiteRecoveryFailbackActionDetailsContainer setSiteRecoveryFailbackActionDetails(SiteRecoveryFailbackActionDetails siteRecoveryFailbackActionDetails) {
        this.siteRecoveryFailbackActionDetails = siteRecoveryFailbackActionDetails;
        return this;
    }

    @Override
    public String getTargetStorageVid() {
        return targetStorageVid;
    }

    @Override
    public SourceContainer setTargetStorageVid(String targetStorageVid) {
        this.targetStorageVid = targetStorageVid;
        return this;
    }

    @Override
    public String getTargetVmFolderVid() {
        return targetVmFolderVid;
    }

    @Override
    public SourceContainer setTargetVmFolderVid(String targetVmFolderVid) {
        this.targetVmFolderVid = targetVmFolderVid;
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

    /**
     * The VPC, subnet and availability zone VIDs are stored separately, with no check that they
     * belong together.
     */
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

    /**
     * Several security group VIDs share one string column, so joining and splitting them is left
     * to the callers.
     */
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

    /**
     * Stored as a plain string rather than an enum, so any value is accepted and persisted as
     * given.
     */
    @Override
    public SourceContainer setTargetInstanceAccessType(String targetInstanceAccessType) {
        this.targetInstanceAccessType = targetInstanceAccessType;
        return this;
    }

    @Override
    public String toString() {
        // Quotes each string field, so an unset one prints as 'null'. It leaves out the parent
        // reference, so the lazy association is not loaded.
        return "SiteRecoveryFailbackActionDetailsContainer" +
                "{id=" + id +
                ", position=" + position +
                ", sourceVid='" + sourceVid + '\'' +
                ", targetInstanceType='" + targetInstanceType + '\'' +
                ", launchIntoEc2Classic=" + launchIntoEc2Classic +
                ", targetPath='" + targetPath + '\'' +
                ", targetStorageVid='" + targetStorageVid + '\'' +
                ", targetVmFolderVid='" + targetVmFolderVid + '\'' +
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
