/*
 * Stores one record of VM identifiers as a plain JPA entity: vid, name, luVid and storageVid
 * strings, plus three optional differential-tracking settings taken from JobOptions enums. It has
 * no relationships to other entities, so nothing cascades or joins from it, and the identifiers
 * are only strings. Every setter returns the instance for chaining. The four identifier columns
 * are required, while the three tracking columns may be null.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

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
 * The explicit entity name differs from the class name, so entity queries must refer to
 * NutanixVmOriginalInfo, not OriginalInfo.
 */
@Entity(name = "NutanixVmOriginalInfo")
@Table(name = "nutanix_VmOriginalInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OriginalInfo {

    /**
     * Assigned by the database on insert, so it stays null until the entity is persisted and
     * flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Vid", nullable = false)
    private String vid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "LuVid", nullable = false)
    private String luVid;

    /**
     * Like vid and luVid, this is kept as a plain string rather than a mapped relationship, so the
     * database enforces no link to the referenced object.
     */
    @Basic
    @Column(name = "StorageVid", nullable = false)
    private String storageVid;


    /**
     * The three tracking enums are stored by ordinal, the JPA default here, so their constant
     * order in JobOptions must stay fixed; a null column simply yields a null field.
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

    public JobOptions.DIFFERENTIAL_TRACKING_MODE getDifferentialTrackingMode() {
        return differentialTrackingMode;
    }

    public OriginalInfo setDifferentialTrackingMode(JobOptions.DIFFERENTIAL_TRACKING_MODE differentialTrackingMode) {
        this.differentialTrackingMode = differentialTrackingMode;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE getDifferentialTrackingFallbackMode() {
        return differentialTrackingFallbackMode;
    }

    public OriginalInfo setDifferentialTrackingFallbackMode(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE differentialTrackingFallbackMode) {
        this.differentialTrackingFallbackMode = differentialTrackingFallbackMode;
        return this;
    }

    public JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR getDifferentialTrackingFallbackBehavior() {
        return differentialTrackingFallbackBehavior;
    }

    public OriginalInfo setDifferentialTrackingFallbackBehavior(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR differentialTrackingFallbackBehavior) {
        this.differentialTrackingFallbackBehavior = differentialTrackingFallbackBehavior;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field, one per line.
        return "OriginalInfo{" +
                "\n" + "id=" + id +
                ",\n" + " vid='" + vid + '\'' +
                ",\n" + " name='" + name + '\'' +
                ",\n" + " luVid='" + luVid + '\'' +
                ",\n" + " storageVid='" + storageVid + '\'' +
                ",\n" + " differentialTrackingMode=" + differentialTrackingMode +
                ",\n" + " differentialTrackingFallbackMode=" + differentialTrackingFallbackMode +
                ",\n" + " differentialTrackingFallbackBehavior=" + differentialTrackingFallbackBehavior +
                '}';
    }


}
