/*
 * Stores one source object entry as its own row: an identity key, a non-null position and source
 * identifier, an optional parent container and a lazy link to a
 * SiteRecoveryStartStopVmActionDetails. It implements the wide SourceObject interface but keeps
 * only those fields. Nearly every other getter returns null, false or an empty array, and the
 * matching setters and mutators ignore their input and return this or nothing. The parent
 * container is loaded eagerly together with the object, and setParentContainer accepts only the
 * matching container entity type. Instances are held in Hibernate's second-level cache under a
 * read-write strategy.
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
import org.joda.time.DateTime;

/**
 * Field access lets the provider fill the fields directly, which bypasses the cast in
 * setParentContainer and the stub accessors.
 */
@Entity
@Table(name = "SiteRecoveryStartStopVmActionDetailsObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SiteRecoveryStartStopVmActionDetailsObject implements SourceObject {
    /**
     * Null until insert, since the database generates the key.
     */
    @SuppressWarnings("unused")
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * NOT NULL column, so it must be set before flush or the insert fails.
     */
    @SuppressWarnings("unused")
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * Also NOT NULL. Unlike the container, this value is not reused as the name, because getName
     * returns null.
     */
    @SuppressWarnings("unused")
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * Loaded eagerly, so reading an object also loads its container row. The column may be null,
     * so an object can exist without a parent.
     */
    @SuppressWarnings("unused")
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ParentContainerId", nullable = true)
    private SiteRecoveryStartStopVmActionDetailsContainer parentContainer;

    /**
     * Lazy and read-only: this mapping never writes the foreign key column, so setting the field
     * changes only the in-memory graph.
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
     * Always null here, so callers that need a label must use getSourceVid instead.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Declared to return SourceObject, so further chaining continues through the interface rather
     * than this concrete type.
     */
    public SourceObject setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public SourceContainer getParentContainer() {
        return parentContainer;
    }

    /**
     * The cast throws ClassCastException for any other SourceContainer implementation, while null
     * passes the cast and clears the parent, which the nullable column allows.
     */
    @Override
    public SourceObject setParentContainer(SourceContainer sourceContainer) {
        parentContainer = (SiteRecoveryStartStopVmActionDetailsContainer) sourceContainer;
        return this;
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    @Override
    public SourceObject setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    @Override
    public SourceObject setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    /**
     * Returns null because this entity has no savepoint; every credential, target and other
     * unmapped getter below also returns null.
     */
    @Override
    public String getSavepointVid() {
        return null;
    }

    /**
     * Ignores the argument and returns this; every setter for an unmapped value below does the
     * same, so the values are neither kept nor persisted.
     */
    @Override
    public SourceObject setSavepointVid(String savepointVid) {
        return this;
    }

    @Override
    public String getCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setCredentialVid(String credentialVid) {
        return this;
    }

    @Override
    public String getExchangeLogTruncationCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setExchangeLogTruncationCredentialVid(String exchangeLogTruncationCredentialVid) {
        return this;
    }

    @Override
    public String getSqlLogTruncationCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setSqlLogTruncationCredentialVid(String sqlLogTruncationCredentialVid) {
        return this;
    }

    @Override
    public String getFileIndexingCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setFileIndexingCredentialVid(String fileIndexingCredentialVid) {
        return this;
    }

    @Override
    public String getTargetVid() {
        return null;
    }

    @Override
    public SourceObject setTargetVid(String targetVid) {
        return this;
    }

    @Override
    public String getTargetLuVid() {
        return null;
    }

    @Override
    public SourceObject setTargetLuVid(String targetLuVid) {
        return this;
    }

    @Override
    public String getTargetLuCurrentVid() {
        return null;
    }

    @Override
    public SourceObject setTargetLuCurrentVid(String targetLuCurrentVid) {
        return this;
    }

    @Override
    public String getTargetStorageVid() {
        return null;
    }

    @Override
    public SourceObject setTargetStorageVid(String targetStorageVid) {
        return this;
    }

    @Override
    public String getTargetVmFolderVid() {
        return null;
    }

    @Override
    public SourceObject setTargetVmFolderVid(String targetVmFolderVid) {
        return this;
    }

    @Override
    public String getTargetVmFolderCurrentVid() {
        return null;
    }

    @Override
    public SourceObject setTargetVmFolderCurrentVid(String targetVmFolderCurrentVid) {
        return this;
    }

    @Override
    public String getTargetName() {
        return null;
    }

    @Override
    public SourceObject setTargetName(String targetName) {
        return this;
    }

    @Override
    public String getTargetStoragePath() {
        return null;
    }

    @Override
    public SourceObject setTargetStoragePath(String targetStoragePath) {
        return this;
    }

    @Override
    public String getTargetStorageCurrentPath() {
        return null;
    }

    @Override
    public SourceObject setTargetStorageCurrentPath(String targetStorageCurrentPath) {
        return this;
    }

    @Override
    public String getTargetStorageCurrentVid() {
        return null;
    }

    @Override
    public SourceObject setTargetStorageCurrentVid(String targetStorageCurrentVid) {
        return this;
    }

    @Override
    public String getTargetPoolVid() {
        return null;
    }

    @Override
    public SourceObject setTargetPoolVid(String targetPoolCurrentVid) {
        return this;
    }

    @Override
    public String getTargetPoolCurrentVid() {
        return null;
    }

    @Override
    public SourceObject setTargetPoolCurrentVid(String targetPoolCurrentVid) {
        return this;
    }

    @Override
    public String getTargetCurrentName() {
        return null;
    }

    @Override
    public SourceObject setTargetCurrentName(String targetCurrentName) {
        return this;
    }

    /**
     * Returns null rather than an empty list, so callers iterating the result must check for null
     * first.
     */
    @Override
    public List<? extends ComponentMapping> getComponentMappings() {
        return null;
    }

    @Override
    public SourceObject setComponentMappings(List<? extends ComponentMapping> componentMappings) {
        return this;
    }

    @Override
    public String getTargetInstanceType() {
        return null;
    }

    @Override
    public SourceObject setTargetInstanceType(String targetInstanceType) {
        return this;
    }

    @Override
    public Boolean getLaunchIntoEc2Classic() {
        return null;
    }

    @Override
    public SourceObject setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic) {
        return this;
    }

    /**
     * Returns a new zero-length array on each call, never null, so callers can read its length
     * without a check, and changing the array has no effect on the entity.
     */
    @Override
    public byte[] getCustomState() {
        return new byte[0];
    }

    @Override
    public SourceObject setCustomState(byte[] customState) {
        return this;
    }

    @Override
    public byte[] getVerificationCustomState() {
        return new byte[0];
    }

    @Override
    public SourceObject setVerificationCustomState(byte[] verificationCustomState) {
        return this;
    }

    /**
     * No flags are stored, so the getter returns null and setFlag below does nothing, whatever bit
     * or value it receives.
     */
    @Override
    public Long getFlags() {
        return null;
    }

    @Override
    public SourceObject setFlags(Long flags) {
        return this;
    }

    @Override
    public void setFlag(long flag, boolean value) {
    }

    @Override
    public Boolean getAppAwareEnabled() {
        return null;
    }

    @Override
    public SourceObject setAppAwareEnabled(Boolean appAwareEnabled) {
        return this;
    }

    @Override
    public Boolean getReipEnabled() {
        return null;
    }

    @Override
    public SourceObject setReipEnabled(Boolean reipEnabled) {
        return this;
    }

    @Override
    public String getReipCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setReipCredentialVid(String reipCredentialVid) {
        return this;
    }

    @Override
    public String getTargetVpcVid() {
        return null;
    }

    @Override
    public SourceObject setTargetVpcVid(String targetVpcVid) {
        return this;
    }

    @Override
    public String getTargetKeyPairVid() {
        return null;
    }

    @Override
    public SourceObject setTargetKeyPairVid(String targetKeyPairVid) {
        return this;
    }

    @Override
    public String getTargetInstanceAccessType() {
        return null;
    }

    @Override
    public SourceObject setTargetInstanceAccessType(String targetInstanceAccessType) {
        return this;
    }

    /**
     * Returns null because this entity is not attached to any Job or runtime info.
     */
    @Override
    public Job getJob() {
        return null;
    }

    @Override
    public JobObjectRuntimeInfo getJobObjectRuntimeInfo() {
        return null;
    }

    /**
     * Does nothing, so no component mapping is ever created on this object; the method that copies
     * a NIC mapping below is also empty.
     */
    @Override
    public void addNewComponentMapping(String sourceVid, ComponentMapping.MAPPING_TYPE type, String targetVid, String target, String sourceIdentifier) {
    }

    @Override
    public void addNewNicComponentMappingFromExistingComponent(String newSourceVid, ComponentMapping existingCm) {
    }

    /**
     * Returns this unchanged; the given mappings are not applied.
     */
    @Override
    public SourceObject updateComponentMappings(List<? extends ComponentMapping> componentMappings) {
        return this;
    }

    public SiteRecoveryStartStopVmActionDetails getSiteRecoveryStartStopVmActionDetails() {
        return siteRecoveryStartStopVmActionDetails;
    }

    /**
     * Only sets the in-memory reference, because the join column is read-only in this mapping.
     */
    public SiteRecoveryStartStopVmActionDetailsObject setSiteRecoveryStartStopVmActionDetails(
            SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails
    ) {
        this.siteRecoveryStartStopVmActionDetails = siteRecoveryStartStopVmActionDetails;
        return this;
    }

    @Override
    public String getIsolatedNetworkIdentifier() {
        return null;
    }

    @Override
    public SourceObject setIsolatedNetworkIdentifier(String isolatedNetworkIdentifier) {
        return this;
    }

    /**
     * Returns null rather than an empty list, so this object reports no children.
     */
    @Override
    public List<SourceObject> getChildren() {
        return null;
    }

    /**
     * Returns primitive false, not null, because the interface method is declared boolean; the SQL
     * log truncation getter below does the same.
     */
    @Override
    public boolean getExchangeLogTruncationEnabled() {
        return false;
    }

    @Override
    public SourceObject setExchangeLogTruncationEnabled(boolean exchangeLogTruncationEnabled) {
        return this;
    }

    @Override
    public boolean getSqlLogTruncationEnabled() {
        return false;
    }

    @Override
    public SourceObject setSqlLogTruncationEnabled(boolean sqlLogTruncationEnabled) {
        return this;
    }

    @Override
    public Boolean getFileIndexingEnabled() {
        return null;
    }

    @Override
    public SourceObject setFileIndexingEnabled(Boolean fileIndexingEnabled) {
        return this;
    }

    @Override
    public DateTime getRemoveBoDatetime() {
        return null;
    }

    @Override
    public SourceObject setRemoveBoDatetime(DateTime removeBoDatetime) {
        return this;
    }

    /**
     * Prints only the stored scalar fields and leaves out both associations, so calling it never
     * triggers the lazy load of the details row.
     */
    @Override
    public String toString() {
        return "SiteRecoveryStartStopVmActionDetailsObject{" +
                "id=" + id +
                ", position=" + position +
                ", sourceVid='" + sourceVid + '\'' +
                '}';
    }
}
