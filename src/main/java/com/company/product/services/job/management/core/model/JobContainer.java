/*
 * Persists one source entry of a job as a row of JobSourceInfos and exposes it through
 * SourceContainer, with setters that return this for chaining. Only the source vid, position,
 * ordered target vid list, target path, instance type and classic-launch flag are stored. The
 * other target-related interface methods keep no state: their getters return null and their
 * setters ignore the argument. The owning Job is only read from this side and loads lazily, and
 * rows use Hibernate's second-level cache with a read-write strategy.
 */
package com.company.product.services.job.management.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Field access means Hibernate reads and writes the private fields directly, so setters are not
 * called on load, and logic added to them would not run when a row is read.
 */
@Entity
@Table(name = "JobSourceInfos")
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobContainer implements SourceContainer {

    // field constants
    public static final String JOB_FIELD = "job";

    /**
     * IDENTITY generation leaves the id null until the row is inserted, because the database
     * assigns it and Hibernate has to run the insert at persist time to learn it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy fetch means getJob returns a proxy that loads on first access and needs an open session
     * at that moment. JobId is neither inserted nor updated through this field, so assigning job
     * here would not change the stored foreign key.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobId", insertable = false, updatable = false)
    private Job job;

    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Target vids live in their own table, keyed by JobSourceLuId, which refers to this row's Id.
     * The order column stores each element's index so list order survives a reload: for example,
     * [a, b] is stored as a at index 0 and b at index 1.
     */
    @ElementCollection
    @CollectionTable(name = "JobSourceLuToTargets", joinColumns = @JoinColumn(name = "JobSourceLuId"))
    @Column(name = "TargetVid")
    @OrderColumn(name="TargetVid_Order")
    private List<String> targetVid;

    @Basic
    @Column(name = "TargetPath", nullable = true)
    private String targetPath;

    @Basic
    @Column(name = "TargetInstanceType", nullable = true)
    private String targetInstanceType;

    @Basic
    @Column(name = "LaunchIntoEc2Classic", nullable = true)
    private Boolean launchIntoEc2Classic;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // The name reported through SourceContainer is the source vid, so it always equals
        // getSourceVid.
        return sourceVid;
    }

    /**
     * Not an interface override, yet it returns SourceContainer so it chains like the other
     * setters.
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
        // Returns the field itself rather than a copy, so changes made by the caller go straight
        // into the collection Hibernate tracks for this entity.
        return targetVid;
    }

    @Override
    public SourceContainer setTargetVid(List<String> targetVid) {
        // Stores the given list reference as is, so the caller's later changes to that list also
        // reach this entity.
        this.targetVid = targetVid;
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

    /**
     * This getter and every other target getter down to getTargetInstanceAccessType return null,
     * and their setters discard the argument and return this, so values set through them are never
     * kept or persisted.
     */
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

    @Override
    public String getTargetLuVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetLuVid(String targetLuVid) {
        return this;
    }

    @Override
    public String getTargetVpcVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetVpcVid(String targetVpcVid) {
        return this;
    }

    @Override
    public String getTargetSubnetVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetSubnetVid(String targetSubnetVid) {
        return this;
    }

    @Override
    public String getTargetAvailabilityZoneVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetAvailabilityZoneVid(String targetAvailabilityZoneVid) {
        return this;
    }

    @Override
    public String getTargetSecurityGroupVids() {
        return null;
    }

    @Override
    public SourceContainer setTargetSecurityGroupVids(String targetSecurityGroupVids) {
        return this;
    }

    @Override
    public String getTargetKeyPairVid() {
        return null;
    }

    @Override
    public SourceContainer setTargetKeyPairVid(String targetKeyPairVid) {
        return this;
    }

    @Override
    public String getTargetInstanceAccessType() {
        return null;
    }

    @Override
    public SourceContainer setTargetInstanceAccessType(String targetInstanceAccessType) {
        return this;
    }

    /**
     * There is no setter, so this association is filled only when Hibernate loads the row.
     */
    public Job getJob() {
        return job;
    }

    @Override
    public String toString() {
        // Leaves out job, so printing never initializes the lazy proxy. targetVid is comma-joined:
        // [a, b] prints targetVid='a,b', an empty list prints targetVid='', and a null list prints
        // targetVid='null'.
        return "JobContainer{" +
                "id=" + id +
                ", position=" + position +
                ", sourceVid='" + sourceVid + '\'' +
                ", targetVid='" + (targetVid == null ? null : String.join(",", targetVid)) + '\'' +
                ", targetPath='" + targetPath + '\'' +
                ", targetInstanceType='" + targetInstanceType + '\'' +
                ", launchIntoEc2Classic=" + launchIntoEc2Classic +
                '}';
    }
}
