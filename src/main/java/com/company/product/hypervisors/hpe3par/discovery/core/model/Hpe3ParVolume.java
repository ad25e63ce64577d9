/*
 * Describes a volume found during 3PAR discovery and stores it in its own table, linked to the
 * discovery item it was found under. Identity fields are plain setters that return the volume, so
 * values can be set in one chain. Accessibility and condition are never stored here: getParent
 * returns the discovery item, and both values are read from it. isSnapshot classifies a volume
 * from its parent id and copy type together.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;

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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "Hpe3ParVolume")
@Table(name = "hpe3par_Volumes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Hpe3ParVolume implements StorageSnapshotVolume {
    /**
     * Matches the name of the discoveryItem field, which is the entity property name rather than
     * the DiscoveryItemId join column.
     */
    public static final String COLUMN_DI = "discoveryItem";

    public enum PROVISIONING_TYPE {
        FULL, TPVV, SNP, PEER, UNKNOWN, TDVV, DDS
    }

    public enum COPY_TYPE {
        BASE, PHYSICAL_COPY, VIRTUAL_COPY
    }

    public enum STATE {
        NORMAL, DEGRADED, FAILED, UNKNOWN
    }

    /**
     * Assigned by the database on insert, so it stays null until the entity has been persisted and
     * flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Loaded eagerly, so any load of a volume also loads its discovery item, which getParent,
     * isAccessible, getCondition and toString all read.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId")
    private Hpe3ParDiscoveryItem discoveryItem;

    /**
     * Array-side volume number, distinct from the database id; parentId refers to this numbering
     * and not to id.
     */
    @Basic
    @Column(name = "VolumeId", nullable = false)
    private Integer volumeId;

    @Basic
    @Column(name = "ParentId", nullable = true)
    private Integer parentId;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Wwn", nullable = false)
    private String wwn;

    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    @Basic
    @Column(name = "ReadOnly", nullable = true)
    private Boolean readOnly;

    @Basic
    @Column(name = "ProvisioningType", nullable = true)
    private PROVISIONING_TYPE provisioningType;

    @Basic
    @Column(name = "CopyType", nullable = true)
    private COPY_TYPE copyType;

    @Basic
    @Column(name = "State", nullable = true)
    private STATE state;

    /**
     * Mapped through the custom Hibernate type named in the annotation instead of a default JPA
     * temporal mapping; the column type depends on that class.
     */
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

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the same field as getName, so both interface views of the volume always agree.
     */
    @Override
    public String getVolumeName() {
        return name;
    }

    @Override
    public CommonConstants.StorageSnapshotDeviceType getDeviceType() {
        return CommonConstants.StorageSnapshotDeviceType.HPE3PAR;
    }

    public Hpe3ParVolume setId(final Long id) {
        this.id = id;
        return this;
    }

    public Hpe3ParDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public Hpe3ParVolume setDiscoveryItem(final Hpe3ParDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public Integer getVolumeId() {
        return volumeId;
    }

    public Hpe3ParVolume setVolumeId(final Integer volumeId) {
        this.volumeId = volumeId;
        return this;
    }

    public Integer getParentId() {
        return parentId;
    }

    public Hpe3ParVolume setParentId(final Integer parentId) {
        this.parentId = parentId;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Hpe3ParVolume setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Hpe3ParVolume setName(final String name) {
        this.name = name;
        return this;
    }

    public String getWwn() {
        return wwn;
    }

    public Hpe3ParVolume setWwn(final String wwn) {
        this.wwn = wwn;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public Hpe3ParVolume setSize(final Long size) {
        this.size = size;
        return this;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public Hpe3ParVolume setReadOnly(final Boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public PROVISIONING_TYPE getProvisioningType() {
        return provisioningType;
    }

    public Hpe3ParVolume setProvisioningType(final PROVISIONING_TYPE provisioningType) {
        this.provisioningType = provisioningType;
        return this;
    }

    public COPY_TYPE getCopyType() {
        return copyType;
    }

    public Hpe3ParVolume setCopyType(final COPY_TYPE copyType) {
        this.copyType = copyType;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public Hpe3ParVolume setState(final STATE state) {
        this.state = state;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Hpe3ParVolume setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Hpe3ParVolume setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Returns the discovery item as the parent in the hierarchy; the volume keeps no state of its
     * own for accessibility or condition.
     */
    @Override
    public Hierarchical getParent() {
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        return getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return getParent().getCondition();
    }

    /**
     * getCondition reads from the discovery item, so there is no field here where a value could be
     * kept.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Read Only
    }

    /**
     * Needs all three checks to pass. Example: parentId 5 with VIRTUAL_COPY gives true; parentId 5
     * with BASE gives false; parentId 0 or null gives false whatever the copy type.
     */
    public boolean isSnapshot() {
        return getParentId() != null && getParentId() > 0 && (getCopyType() == COPY_TYPE.VIRTUAL_COPY || getCopyType() == COPY_TYPE.PHYSICAL_COPY);
    }

    /**
     * Shows the discovery item by name only, not by its full string form.
     */
    @Override
    public String toString() {
        return "Volume{" +
            "id=" + id +
            ",DiscoveryItem='" + discoveryItem.getName() + '\'' +
            ",name='" + name + '\'' +
            ",uuid='" + uuid + '\'' +
            ", volumeId=" + volumeId +
            ", parentId=" + parentId +
            ", wwn='" + wwn + '\'' +
            ", size=" + size +
            ", readOnly=" + readOnly +
            ", provisioningType=" + provisioningType +
            ", copyType='" + copyType + '\'' +
            ", state=" + state +
            '}';
    }
}
