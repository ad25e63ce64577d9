/*
 * Stores one container entry as its own row: an identity key, a non-null position, a non-null
 * source identifier and a lazy link to a SiteRecoveryStartStopVmActionDetails. It implements
 * SourceContainer, but only id, position and sourceVid hold data. Every target-related getter
 * returns null, and every matching setter ignores its argument and returns this, so chained calls
 * still work while nothing is recorded. The link to the details row is read-only from this side,
 * and instances sit in Hibernate's second-level cache under a read-write strategy.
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
 * Field access means the persistence provider reads and writes the fields directly, so it never
 * goes through the chaining setters or the stub getters below.
 */
@Entity
@Table(name = "SiteRecoveryStartStopVmActionDetailsContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SiteRecoveryStartStopVmActionDetailsContainer implements SourceContainer {
    /**
     * Stays null until the row is inserted, because the database generates the key at insert time.
     */
    @SuppressWarnings("unused")
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Mapped as NOT NULL, so a value must be set before the entity is flushed or the insert fails.
     */
    @SuppressWarnings("unused")
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @SuppressWarnings("unused")
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Because insertable and updatable are false, this mapping never writes the foreign key
     * column; the column's value has to come from another mapping of the same column. Loading is
     * lazy, so the details row is fetched only when this field is first read.
     */
    @SuppressWarnings("unused")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", insertable = false, updatable = false)
    private SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Reuses the source identifier as the name, so getName and getSourceVid always return the same
     * value.
     */
    @Override
    public String getName() {
        return sourceVid;
    }

    public SiteRecoveryStartStopVmActionDetailsContainer setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    @Override
    public SiteRecoveryStartStopVmActionDetailsContainer setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    @Override
    public SiteRecoveryStartStopVmActionDetailsContainer setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    /**
     * Returns null because this entity has no target identifiers; the same applies to every other
     * target-related getter below.
     */
    @Override
    public List<String> getTargetVid() {
        return null;
    }

    /**
     * Drops the given list and returns this unchanged, so a later getTargetVid still yields null;
     * the other target setters behave the same way.
     */
    @Override
    public SourceContainer setTargetVid(List<String> targetVid) {
        return this;
    }

    @Override
    public String getTargetInstanceType() {
        return null;
    }

    @Override
    public SourceContainer setTargetInstanceType(String targetInstanceType) {
        return this;
    }

    @Override
    public Boolean getLaunchIntoEc2Classic() {
        return null;
    }

    @Override
    public SourceContainer setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic) {
        return this;
    }


    @Override
    public String getTargetPath() {
        return null;
    }

    @Override
    public SourceContainer setTargetPath(String targetPath) {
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

    public SiteRecoveryStartStopVmActionDetails getSiteRecoveryStartStopVmActionDetails() {
        return siteRecoveryStartStopVmActionDetails;
    }

    /**
     * Only changes the in-memory reference; with the join column read-only here, flushing this
     * entity does not change which details row the stored foreign key points to.
     */
    public SiteRecoveryStartStopVmActionDetailsContainer setSiteRecoveryStartStopVmActionDetails(
            SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails
    ) {
        this.siteRecoveryStartStopVmActionDetails = siteRecoveryStartStopVmActionDetails;
        return this;
    }

    /**
     * Prints only the three stored columns and leaves out the lazy association, so logging an
     * instance never has to load the details row.
     */
    @Override
    public String toString() {
        return "SiteRecoveryStartStopVmActionDetailsContainer{" +
                "id=" + id +
                ", position=" + position +
                ", sourceVid='" + sourceVid + '\'' +
                '}';
    }
}
