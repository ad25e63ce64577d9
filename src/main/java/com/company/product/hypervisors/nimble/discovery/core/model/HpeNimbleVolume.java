/*
 * Persists one volume found on a discovery item and presents it as a storage volume that supports
 * snapshots. It has no health of its own: parent, accessibility and condition all delegate to the
 * linked discovery item. The device type is always HPE_NIMBLE, whatever the parent's own device
 * type is.
 */
package com.company.product.hypervisors.nimble.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Getter
@Setter
@Accessors(chain = true)
@Entity(name = "hpenimble_Volumes")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HpeNimbleVolume implements StorageSnapshotVolume {

    /**
     * Equals the Java field name discoveryItem, for use in attribute-based queries.
     */
    public static final String DISCOVERY_ITEM_COLUMN = "discoveryItem";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "ApiVolumeId", nullable = false)
    private String apiVolumeId;

    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * No cascade, so saving or deleting a volume leaves its discovery item untouched. The join
     * column allows null, but isAccessible and getCondition dereference this field and need it
     * set.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId")
    private HpeNimbleDiscoveryItem discoveryItem;

    @Column(name = "SerialNumber", nullable = false)
    private String serialNumber;

    /**
     * Starts at 0 so a new row meets the non-null constraint.
     */
    @Column(name = "SnapshotCount", nullable = false)
    private Integer snapshotCount = 0;

    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        return discoveryItem.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return getParent().getCondition();
    }

    /**
     * Does nothing, whereas the discovery item's setCondition throws FeatureNotSupportedException.
     */
    @Override
    public void setCondition(CONDITION condition) {
        //get condition from parent
    }

    @Override
    public String getVolumeName() {
        return name;
    }

    @Override
    public CommonConstants.StorageSnapshotDeviceType getDeviceType() {
        return CommonConstants.StorageSnapshotDeviceType.HPE_NIMBLE;
    }
}
