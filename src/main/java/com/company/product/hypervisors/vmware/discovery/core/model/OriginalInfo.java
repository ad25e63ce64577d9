/*
 * Persists a row of string identifiers (vid, name, luVid, storageVid, folderVid) together with
 * three optional differential-tracking settings typed by JobOptions enums. Every setter returns
 * the same instance, so a row can be built in one chained expression before it is handed to JPA.
 * The class holds no logic beyond storing these values and printing part of them.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.job.management.core.model.JobOptions;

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
 * The entity name differs from the class name, so JPQL must refer to VmwareVmOriginalInfo. Field
 * access means Hibernate reads and writes the fields directly, so the setters returning this play
 * no part in loading or saving. Rows are also held in Hibernate's second-level cache with
 * read-write concurrency, so changes made through Hibernate keep cached copies in step.
 */
@Entity(name = "VmwareVmOriginalInfo")
@Table(name = "vmware_VmOriginalInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OriginalInfo {

    /**
     * Filled in by the database when the row is inserted; leave it null on new instances.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * None of the five string columns sets nullable, so under the JPA default each of them may
     * also hold null.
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
    @Column(name = "StorageVid")
    private String storageVid;

    @Basic
    @Column(name = "FolderVid")
    private String folderVid;

    /**
     * These three columns accept null, so code reading the tracking settings must handle a missing
     * value for each one independently.
     */
    @Basic
    @Column(name = "DifferentialTrackingMode", nullable = true)
    private JobOptions.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode;

    @Basic
    @Column(name = "DifferentialTrackingFallbackMode", nullable = true)
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode;

    @Basic
    @Column(name = "DifferentialTrackingFallbackBehavior", nullable = true)
    private JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior;

    public Long getId() {
        return id;
    }

    /**
     * Returns this so calls chain, for example new OriginalInfo().setVid(v).setName(n).
     */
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

    public String getStorageVid() {
        return storageVid;
    }

    public OriginalInfo setStorageVid(String storageVid) {
        this.storageVid = storageVid;
        return this;
    }

    public String getFolderVid() {
        return folderVid;
    }

    public OriginalInfo setFolderVid(String folderVid) {
        this.folderVid = folderVid;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_MODE getDifferentialTrackingMode() {
        return differentialTrackingMode;
    }

    public OriginalInfo setDifferentialTrackingMode(JobOptions.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode) {
        this.differentialTrackingMode = differentialTrackingMode;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR getDifferentialTrackingFallbackBehavior() {
        return differentialTrackingFallbackBehavior;
    }

    public OriginalInfo setDifferentialTrackingFallbackBehavior(
            JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior) {
        this.differentialTrackingFallbackBehavior = differentialTrackingFallbackBehavior;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE getDifferentialTrackingFallbackMode() {
        return differentialTrackingFallbackMode;
    }

    public OriginalInfo setDifferentialTrackingFallbackMode(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode) {
        this.differentialTrackingFallbackMode = differentialTrackingFallbackMode;
        return this;
    }

    @Override
    public String toString() {
        // Only vid, luVid, storageVid and folderVid appear; id, name and the three tracking
        // settings are left out of the text.
        return "VmwareVmOriginalInfo{" +
               "vid='" + vid + '\'' +
               ", luVid='" + luVid + '\'' +
               ", storageVid='" + storageVid + '\'' +
               ", folderVid='" + folderVid + '\'' +
               '}';
    }
}
