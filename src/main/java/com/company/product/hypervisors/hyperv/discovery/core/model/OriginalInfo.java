/*
 * Persists a row of identifying strings and differential-tracking options in hyperv_VmOriginalInfo
 * under entity name HypervVmOriginalInfo, with read-write second-level caching. vid, name, luVid
 * and storagePath are required columns, while the three differential-tracking settings, typed by
 * enums from JobOptions, are optional. The class has no relationship mappings to other entities,
 * and every setter returns this, so a record can be filled in one chain.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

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
 * JPQL queries must use the entity name HypervVmOriginalInfo, which is also the label printed by
 * toString.
 */
@Entity(name = "HypervVmOriginalInfo")
@Table(name = "hyperv_VmOriginalInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OriginalInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Declared non-nullable, as are name, luVid and storagePath below.
     */
    @Basic
    @Column(name = "Vid", nullable = false)
    private String vid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "LuVid", nullable = false)
    private String luVid;

    @Basic
    @Column(name = "StoragePath", nullable = false)
    private String storagePath;

    /**
     * Nullable, like the fallback mode and fallback behavior columns after it, so a record may
     * carry any subset of the three tracking settings.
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
     * Like every setter here, returns this so calls can be chained when building a record.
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

    public String getStoragePath() {
        return storagePath;
    }

    public OriginalInfo setStoragePath(String storagePath) {
        this.storagePath = storagePath;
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

    /**
     * Prints only vid, luVid and storagePath; id, name and the tracking settings are left out of
     * the text.
     */
    @Override
    public String toString() {
        return "HypervVmOriginalInfo{" +
                "vid='" + vid + '\'' +
                ", luVid='" + luVid + '\'' +
                ", storagePath='" + storagePath + '\'' +
                '}';
    }
}
