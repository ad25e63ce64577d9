package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.ObjectUtils;

/**
 * Mapping of one component (disk, NIC...) of a source object to its target. Like the source
 * object, every target setting has a desired value and a "Current" value: the desired values are
 * edited, and applyEditChanges copies them across once the change has been carried out.
 */
public interface ComponentMapping {

    /**
     * Stored by ordinal: SKIP 0, NORMAL 1 (the old disk mapping tables used the same order).
     */
    enum MAPPING_TYPE {
        SKIP,
        NORMAL
    }

    /**
     * Stored by ordinal in DiskControllerType; new constants go at the end.
     */
    enum DISK_CONTROLLER_TYPE {
        IDE,
        SATA,
        SCSI,
        NVME
    }

    Long getId();

    ComponentMapping setId(Long id);

    String getSourceVid();

    ComponentMapping setSourceVid(String sourceVid);

    String getSourceIdentifier();

    ComponentMapping setSourceIdentifier(String sourceIdentifier);

    /**
     * Takes the identifier of the given component (disk or NIC) as the source identifier.
     */
    ComponentMapping setSourceComponent(Identifiable component);

    String getTargetVid();

    ComponentMapping setTargetVid(String targetVid);

    String getTargetCurrentVid();

    ComponentMapping setTargetCurrentVid(String targetCurrentVid);

    String getTarget();

    ComponentMapping setTarget(String target);

    String getTargetCurrent();

    ComponentMapping setTargetCurrent(String targetCurrent);

    MAPPING_TYPE getType();

    ComponentMapping setType(MAPPING_TYPE type);

    MAPPING_TYPE getTypeCurrent();

    ComponentMapping setTypeCurrent(MAPPING_TYPE typeCurrent);

    String getAvailabilityZoneVid();

    ComponentMapping setAvailabilityZoneVid(String availabilityZoneVid);

    String getAvailabilityZoneCurrentVid();

    ComponentMapping setAvailabilityZoneCurrentVid(String availabilityZoneCurrentVid);

    String getSecurityGroupVids();

    ComponentMapping setSecurityGroupVids(String securityGroupVids);

    String getSecurityGroupCurrentVids();

    ComponentMapping setSecurityGroupCurrentVids(String securityGroupCurrentVids);

    String getPrimaryIp();

    ComponentMapping setPrimaryIp(String primaryIp);

    String getPrimaryIpCurrent();

    ComponentMapping setPrimaryIpCurrent(String primaryIpCurrent);

    DISK_CONTROLLER_TYPE getDiskControllerType();

    ComponentMapping setDiskControllerType(DISK_CONTROLLER_TYPE diskControllerType);

    String getTargetNetworkVid();

    ComponentMapping setTargetNetworkVid(String targetNetworkVid);

    default boolean isSkipped() {
        return getType() == MAPPING_TYPE.SKIP;
    }

    default boolean isNormal() {
        return getType() == MAPPING_TYPE.NORMAL;
    }

    /**
     * Commits the pending edit: every "Current" value takes its desired value.
     */
    default void applyEditChanges() {
        setTypeCurrent(getType());
        setTargetCurrentVid(getTargetVid());
        setTargetCurrent(getTarget());
        setAvailabilityZoneCurrentVid(getAvailabilityZoneVid());
        setSecurityGroupCurrentVids(getSecurityGroupVids());
        setPrimaryIpCurrent(getPrimaryIp());
    }

    /**
     * True when a desired value differs from its "Current" value.
     */
    default boolean hasEditChanges() {
        return !ObjectUtils.safeEquals(getType(), getTypeCurrent())
                || !ObjectUtils.safeEquals(getTargetVid(), getTargetCurrentVid())
                || !ObjectUtils.safeEquals(getTarget(), getTargetCurrent())
                || !ObjectUtils.safeEquals(getAvailabilityZoneVid(), getAvailabilityZoneCurrentVid())
                || !ObjectUtils.safeEquals(getSecurityGroupVids(), getSecurityGroupCurrentVids())
                || !ObjectUtils.safeEquals(getPrimaryIp(), getPrimaryIpCurrent());
    }
}
