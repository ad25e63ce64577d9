/*
 * Defines the contract for an object placed in a job: its parent container, children, position,
 * credentials, flags, opaque custom state and a large set of target settings. Many target settings
 * come in pairs of a desired value and a current value. The default methods tie these pairs
 * together: hasEditChanges compares desired values with current ones, including each component
 * mapping, and applyEditChanges copies desired values into current ones and then cascades to the
 * mappings. Setters return the object so calls can be chained, and the realtime, encryption,
 * excluded-item and consistency-check defaults do nothing unless an implementation overrides them.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;
import com.company.product.utils.ObjectUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

@SuppressWarnings({"checkstyle:IllegalCatch", "checkstyle:AbbreviationAsWordInName"})
public interface SourceObject extends Identifiable, HasSourceVid {

    // Bit mask meant for the flags value read by hasFlag; it occupies the lowest bit, so other
    // flags must use different bits to be tested independently.
    long FORCE_INITIAL_RUN_IF_NO_TARGET = 0x1;

    SourceContainer getParentContainer();

    Job getJob();

    JobObjectRuntimeInfo getJobObjectRuntimeInfo();

    List<? extends SourceObject> getChildren();

    SourceObject setParentContainer(SourceContainer parentContainer);

    Integer getPosition();

    SourceObject setPosition(Integer position);

    SourceObject setSourceVid(String sourceVid);

    String getSavepointVid();

    SourceObject setSavepointVid(String savepointVid);

    String getCredentialVid();

    SourceObject setCredentialVid(String credentialVid);

    String getExchangeLogTruncationCredentialVid();

    SourceObject setExchangeLogTruncationCredentialVid(String exchangeLogTruncationCredentialVid);

    String getSqlLogTruncationCredentialVid();

    SourceObject setSqlLogTruncationCredentialVid(String sqlLogTruncationCredentialVid);

    String getFileIndexingCredentialVid();

    SourceObject setFileIndexingCredentialVid(String fileIndexingCredentialVid);

    String getTargetVid();

    SourceObject setTargetVid(String targetVid);

    String getTargetLuVid();

    SourceObject setTargetLuVid(String targetLuVid);

    String getTargetLuCurrentVid();

    SourceObject setTargetLuCurrentVid(String targetLuCurrentVid);

    String getTargetStorageVid();

    SourceObject setTargetStorageVid(String targetStorageVid);

    String getTargetVmFolderVid();

    SourceObject setTargetVmFolderVid(String targetVmFolderVid);

    String getTargetVmFolderCurrentVid();

    SourceObject setTargetVmFolderCurrentVid(String targetVmFolderCurrentVid);

    String getTargetName();

    SourceObject setTargetName(String targetName);

    String getTargetStoragePath();

    SourceObject setTargetStoragePath(String targetStoragePath);

    String getTargetStorageCurrentPath();

    SourceObject setTargetStorageCurrentPath(String targetStorageCurrentPath);

    String getTargetStorageCurrentVid();

    SourceObject setTargetStorageCurrentVid(String targetStorageCurrentVid);

    String getTargetPoolVid();

    SourceObject setTargetPoolVid(String targetPoolVid);

    String getTargetPoolCurrentVid();

    SourceObject setTargetPoolCurrentVid(String targetPoolCurrentVid);

    String getTargetCurrentName();

    SourceObject setTargetCurrentName(String targetCurrentName);

    List<? extends ComponentMapping> getComponentMappings();

    SourceObject setComponentMappings(List<? extends ComponentMapping> componentMappings);

    SourceObject updateComponentMappings(List<? extends ComponentMapping> componentMappings);

    String getTargetInstanceType();

    SourceObject setTargetInstanceType(String targetInstanceType);

    Boolean getLaunchIntoEc2Classic();

    SourceObject setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic);

    byte[] getCustomState();

    SourceObject setCustomState(byte[] customState);

    byte[] getVerificationCustomState();

    SourceObject setVerificationCustomState(byte[] verificationCustomState);

    Long getFlags();

    SourceObject setFlags(Long flags);

    void setFlag(long flag, boolean value);

    Boolean getAppAwareEnabled();

    SourceObject setAppAwareEnabled(Boolean appAwareEnabled);

    Boolean getReipEnabled();

    SourceObject setReipEnabled(Boolean reipEnabled);

    boolean getExchangeLogTruncationEnabled();

    SourceObject setExchangeLogTruncationEnabled(boolean exchangeLogTruncationEnabled);

    boolean getSqlLogTruncationEnabled();

    SourceObject setSqlLogTruncationEnabled(boolean sqlLogTruncationEnabled);

    Boolean getFileIndexingEnabled();

    SourceObject setFileIndexingEnabled(Boolean fileIndexingEnabled);

    String getReipCredentialVid();

    SourceObject setReipCredentialVid(String reipCredentialVid);

    String getTargetVpcVid();

    SourceObject setTargetVpcVid(String targetVpcVid);

    String getTargetKeyPairVid();

    SourceObject setTargetKeyPairVid(String targetKeyPairVid);

    String getTargetInstanceAccessType();

    SourceObject setTargetInstanceAccessType(String targetInstanceAccessType);

    String getIsolatedNetworkIdentifier();

    SourceObject setIsolatedNetworkIdentifier(String isolatedNetworkIdentifier);

    DateTime getRemoveBoDatetime();

    SourceObject setRemoveBoDatetime(DateTime removeBoDatetime);

    // These defaults return null, or ignore the argument and return this, so an implementation
    // without encryption or realtime support reports no value and drops any value it is given.
    default Long getEncryptionPasswordId() {
        return null;
    }

    default RealtimeRecoveryPoint getSelectedRealtimeRecoveryPoint() {
        return null;
    }

    default SourceObject setSelectedRealtimeRecoveryPoint(final RealtimeRecoveryPoint realtimeRecoveryPoint) {
        return this;
    }

    default String getRealtimeSessionId() {
        return null;
    }

    default SourceObject setRealtimeSessionId(final String realtimeSessionId) {
        return this;
    }

    /**
     * Get the RPO of the corresponding realtime lun.
     *
     * @return The rpo or null if it's not implemented on the job object.
     */
    default Integer getRpo() {
        return null;
    }

    /**
     * Set the RPO of the corresponding realtime lun.
     *
     * @param rpo The rpo to be set.
     * @return The job object.
     */
    default SourceObject setRpo(final Integer rpo) {
        return this;
    }

    /**
     * Get the Journal Size of the corresponding realtime lun.
     *
     * @return The journal size or null if it's not implemented on the job object.
     */
    default Long getJournalSize() {
        return null;
    }

    /**
     * Set the Journal Size of the corresponding realtime lun.
     *
     * @param journalSize The journal size to be set.
     * @return The JobObject.
     */
    default SourceObject setJournalSize(final Long journalSize) {
        return this;
    }

    // Defaults to FALSE rather than null, so callers can unbox the result without a null check;
    // the setter below ignores its argument unless overridden.
    default Boolean getDataConsistencyCheckEnabled() {
        return Boolean.FALSE;
    }

    default SourceObject setDataConsistencyCheckEnabled(Boolean dataConsistencyCheckEnabled) {
        return this;
    }

    void addNewComponentMapping(String sourceVid, ComponentMapping.MAPPING_TYPE mappingType,
                                String sourceIdentifier, String targetVid, String targetIdentifier);

    void addNewNicComponentMappingFromExistingComponent(String sourceIdentifier,
                                                        ComponentMapping existingComponentMapping);

    default String getExcludedItems() {
        return null;
    }

    default SourceObject setExcludedItems(String excludedItems) {
        return this;
    }

    // A target counts as present whenever a target vid is set, whatever the target name, storage
    // or other target fields hold.
    default boolean hasTarget() {
        return getTargetVid() != null;
    }

    // Commits pending edits by copying each desired target value into its current counterpart,
    // then asks every component mapping to commit its own edits. The mapping list must not be null
    // here, because the loop does not check for it.
    default void applyEditChanges() {

        setTargetStorageCurrentVid(getTargetStorageVid());
        setTargetStorageCurrentPath(getTargetStoragePath());
        setTargetLuCurrentVid(getTargetLuVid());
        setTargetCurrentName(getTargetName());
        setTargetVmFolderCurrentVid(getTargetVmFolderVid());
        setTargetPoolCurrentVid(getTargetPoolVid());

        for (ComponentMapping cm : getComponentMappings()) {
            cm.applyEditChanges();
        }
    }

    // Returns true at the first desired value that differs from its current value. Only storage
    // path, name, VM folder and pool are compared at this level; storage vid and LU vid, which
    // applyEditChanges also copies, are not compared.
    default boolean hasEditChanges() {

        if (!ObjectUtils.safeEquals(getTargetStoragePath(), getTargetStorageCurrentPath())) {
            return true;
        }
        if (!ObjectUtils.safeEquals(getTargetName(), getTargetCurrentName())) {
            return true;
        }
        if (!ObjectUtils.safeEquals(getTargetVmFolderVid(), getTargetVmFolderCurrentVid())) {
            return true;
        }
        if (!ObjectUtils.safeEquals(getTargetPoolVid(), getTargetPoolCurrentVid())) {
            return true;
        }

        // Unlike applyEditChanges and the map builders below, a null mapping list is tolerated
        // here and counts as no component change.
        List<? extends ComponentMapping> componentMappings = getComponentMappings();
        if (componentMappings != null) {
            for (ComponentMapping cm : getComponentMappings()) {
                if (cm.hasEditChanges()) {
                    return true;
                }
            }
        }

        return false;
    }

    // True only when every bit of flag is set: flags 0x3 with flag 0x1 gives 0x1 == 0x1, true,
    // while flag 0x5 gives 0x1 != 0x5, false. A flag of 0 is always true. getFlags returns a Long
    // that is unboxed, so a null flags value throws NullPointerException.
    default boolean hasFlag(long flag) {
        return ((getFlags() & flag) == flag);
    }

    // Indexes the component mappings by source vid. If two mappings share a vid, the later one in
    // list order replaces the earlier. An empty list yields the immutable empty map, so callers
    // must not add to the result. A null list throws.
    default Map<String, ComponentMapping> getComponentVidToMapping() {

        List<? extends ComponentMapping> componentMappings = getComponentMappings();
        if (componentMappings.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, ComponentMapping> mappings = new HashMap<>(componentMappings.size());
        for (ComponentMapping cm : componentMappings) {
            mappings.put(cm.getSourceVid(), cm);
        }

        return mappings;
    }

    // Same indexing as above, keyed by source identifier instead: duplicates keep the last
    // mapping, and an empty list gives the immutable empty map.
    default Map<String, ComponentMapping> getComponentIdentifierToMapping() {

        List<? extends ComponentMapping> componentMappings = getComponentMappings();
        if (componentMappings.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, ComponentMapping> mappings = new HashMap<>(componentMappings.size());
        for (ComponentMapping cm : componentMappings) {
            mappings.put(cm.getSourceIdentifier(), cm);
        }

        return mappings;
    }

    // Parents match when they are the same instance, which includes both being null, or when both
    // are non-null and their ids are equal.
    default boolean isSameParent(SourceContainer sourceContainer) {

        //CHECKSTYLE IGNORE  BooleanExpressionComplexity FOR NEXT 10 LINES
        if (getParentContainer() == sourceContainer) {
            return true;
        }

        // Reached only when the references differ, so if either one is null they cannot match.
        if (getParentContainer() == null || sourceContainer == null) {
            return false;
        }

        // The current parent's id must be non-null, because equals is called on it.
        return getParentContainer().getId().equals(sourceContainer.getId());
    }
}
