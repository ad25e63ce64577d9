/*
 * Persists one discovered storage volume under a virtual center in the vcloud_Datastores table and
 * exposes it through the Storage and Hierarchical views. Capacity and free space are stored, while
 * allocated and consumed space are both derived as their difference. Compression, deduplication,
 * online status and location are fixed answers. Condition drives both accessibility, which also
 * needs the owning virtual center to be accessible, and the coarser Stateful state. The discovery
 * item is not stored here but reached through the virtual center, so that association must be set
 * before accessibility or discovery-item checks are made, and setters return this so calls can be
 * chained.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.utils.StringUtils;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Entity class for representing Datastore.
 *
 */
@Entity(name = "VcloudDatastore")
@Table(name = "vcloud_Datastores")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Datastore implements Identifiable, Hierarchical, Storage, VirtualCenterAware, DiscoveryItemAware<VcloudDiscoveryItem> {
    /**
     * Generated by the database through an identity column on insert, so it stays null on a new
     * instance until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "MorId", nullable = false)
    private String morId;

    @Basic
    @Column(name = "Type", nullable = false)
    private String type;

    /**
     * Read by isAccessible and getState, and both dereference it, so it must be set before either
     * is called, matching the non-null column.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace;

    /**
     * Lazily loaded owner that getParent, getDiscoveryItem and isSameDiscoveryItem all go through;
     * toString leaves it out, so printing an instance never touches this association.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId", nullable = false)
    private VirtualCenter virtualCenter;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Sets the identifier.
     *
     * @param id identifier
     * @return {@link Datastore}
     */
    public Datastore setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isAccessible() {
        // True only when this datastore's own condition is normal and the parent virtual center
        // also reports itself accessible, so a normal datastore under an inaccessible center
        // counts as inaccessible; an abnormal condition short-circuits before the parent is
        // consulted.
        return this.getCondition().isNormal() && this.getParent().isAccessible();
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public int getCompressionRatio() {
        return 0;
    }

    @Override
    public int getDeduplicationRatio() {
        return 0;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Sets the name.
     *
     * @param name name
     * @return {@link Datastore}
     */
    public Datastore setName(String name) {
        this.name = name;
        return this;
    }

    public String getType() {
        return type;
    }


    public Datastore setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public long getCapacity() {
        // Unboxes the stored Long, so a datastore whose capacity was never set throws
        // NullPointerException here.
        return capacity;
    }

    @Override
    public String getLocationName() {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @return capacity - freeSpace
     */
    @Override
    public long getAllocated() {
        // Derived rather than stored: with capacity 500 and free space 120 this returns 380, and
        // both fields are unboxed, so both must be set.
        return capacity - freeSpace;
    }

    @Override
    public COMPRESSION getCompression() {
        return COMPRESSION.DISABLED;
    }

    @Override
    public Boolean getDeduplication() {
        return Boolean.FALSE;
    }

    /**
     * Sets the capacity.
     *
     * @param capacity capacity
     * @return {@link Datastore}
     */
    public Datastore setCapacity(Long capacity) {
        this.capacity = capacity;
        return this;
    }

    @Override
    public long getFreeSpace() {
        return freeSpace;
    }

    /**
     * {@inheritDoc}
     *
     * @return same as {@link #getAllocated()}
     */
    @Override
    public long getConsumed() {
        // Consumed space has no separate source here, so it reuses the allocated figure.
        return getAllocated();
    }

    /**
     * Sets the free space.
     *
     * @param freeSpace freeSpace
     * @return {@link Datastore}
     */
    public Datastore setFreeSpace(Long freeSpace) {
        this.freeSpace = freeSpace;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public void setAdded(DateTime added) {
        this.added = added;
    }

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    /**
     * Sets the update time.
     *
     * @param updated updated
     * @return {@link Datastore}
     */
    public Datastore setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public String getMorId() {
        return morId;
    }

    public Datastore setMorId(String morId) {
        this.morId = morId;
        return this;
    }

    @Override
    public Stateful.STATE getState() {
        // Maps condition onto Stateful states: NORMAL gives OK, NOT_FOUND and INACCESSIBLE both
        // give INACCESSIBLE, and any other condition throws FeatureNotSupportedException; a null
        // condition fails in the switch itself with NullPointerException.
        switch (getCondition()) {
            case NORMAL:
                return Stateful.STATE.OK;
            case NOT_FOUND:
                return Stateful.STATE.INACCESSIBLE;
            case INACCESSIBLE:
                return Stateful.STATE.INACCESSIBLE;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Extracts name from Vmware VM path in abstract format.
     *
     * @param vmPathName vmPathName string. "[sample-lun0-vmfs 2] UbuntuVM-6-clone-clone/UbuntuVM-6-clone.vmx"
     * @return name of the datastore
     */
    public static String extractName(String vmPathName) {
        // Splits on every square bracket, so "[ds1] vm/vm.vmx" yields "", "ds1" and " vm/vm.vmx",
        // and index 1 is the bracketed datastore name, which is then passed through the VMware
        // unescaping; a path with no brackets yields a single chunk and returns null.
        String[] chunks = vmPathName.trim().split("[\\[\\]]");
        return chunks.length == 1 ? null : StringUtils.unescapeVmwareUrlChars(chunks[1]);
    }


    @Override
    public Hierarchical getParent() {
        return this.getVirtualCenter();
    }

    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        return this.getVirtualCenter().getDiscoveryItem();
    }

    public boolean isSameDiscoveryItem(DiscoveryItem di) {
        if (di == null) {
            return false;
        }
        // Compares discovery item ids with equals, so two distinct instances loaded for the same
        // item still match; a null argument returns false before the virtual center is reached.
        return this.getDiscoveryItem().getId().equals(di.getId());
    }

    @Override
    public String getTypeName() {
        // String.valueOf turns a missing type into the text "null" rather than returning null.
        return String.valueOf(type);
    }

    @Override
    public String toString() {
        return "Datastore{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", morId='" + morId + '\'' +
                ", type='" + type + '\'' +
                ", capacity=" + capacity +
                ", freeSpace=" + freeSpace +
                ", condition=" + condition +
                '}';
    }

    @Override
    public VirtualCenter getVirtualCenter() {
        return virtualCenter;
    }

    public Datastore setVirtualCenter(VirtualCenter virtualCenter) {
        this.virtualCenter = virtualCenter;
        return this;
    }
}
