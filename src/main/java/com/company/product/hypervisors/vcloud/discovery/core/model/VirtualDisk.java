/*
 * Maps the vcloud_VirtualDisks table to a JPA entity for one virtual disk. It records the disk's
 * sizes, numeric identifier, type, supported state and validity, plus links to its datastore, the
 * virtual machine it is installed in and a storage profile. The disk has no condition column of
 * its own: getParent, isAccessible and getCondition all forward to the owning virtual machine, and
 * setCondition is refused. The two nested enums are stored by ordinal, so the order of their
 * constants is part of the stored data.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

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

@Entity(name = "VcloudVirtualDisk")
@Table(name = "vcloud_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualDisk implements VmVirtualDisk {
    public enum TYPE {
        FLAT, RAW, SPARSE, PMEM
    }

    /**
     * Stored by ordinal for the same reason as TYPE, so the order of these constants must stay
     * fixed.
     */
    public enum SUPPORTED_STATE {
        SUPPORTED, INDEPENDENT, PHYSICAL, ON_PMEM_DATASTORE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "CapacityInKb", nullable = false)
    private Long capacityInKb;

    @Basic
    @Column(name = "AllocatedInKb", nullable = false)
    private Long allocatedInKb;

    @Basic
    @Column(name = "AllocatedWithSnapshotsInKb", nullable = false)
    private Long allocatedWithSnapshotsInKb;

    @Basic
    @Column(name = "Identifier", nullable = false)
    private Integer identifier;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * Fetched eagerly, so loading a disk also loads its datastore. The VM and storage profile
     * links below use the JPA default for many-to-one, which is eager as well.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DatastoreId", nullable = false)
    private Datastore datastore;

    /**
     * Nullable in the schema, yet getParent, isAccessible and getCondition all go through this
     * field. The last two throw NullPointerException for a disk with no VM.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = true)
    private VirtualMachine installedInVm;

    @ManyToOne
    @JoinColumn(name = "StorageProfileId", nullable = true)
    private VdcStorageProfile storageProfile;

    @Basic
    @Column(name = "Valid", nullable = false)
    private Boolean valid;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The only column here without nullable=false, so a row may have no supported state and the
     * getter can return null.
     */
    @Basic
    @Column(name = "SupportedState")
    private SUPPORTED_STATE supportedState;

    public TYPE getType() {
        return type;
    }

    public VirtualDisk setType(TYPE type) {
        this.type = type;
        return this;
    }

    public Long getAllocatedWithSnapshotsInKb() {
        return allocatedWithSnapshotsInKb;
    }

    public VirtualDisk setAllocatedWithSnapshotsInKb(Long allocatedWithSnapshotsInKb) {
        this.allocatedWithSnapshotsInKb = allocatedWithSnapshotsInKb;
        return this;
    }

    @Override
    public Long getAllocatedInKb() {
        return allocatedInKb;
    }

    public VirtualDisk setAllocatedInKb(Long allocatedInKb) {
        this.allocatedInKb = allocatedInKb;
        return this;
    }

    public Integer getIdentifier() {
        return identifier;
    }

    public VirtualDisk setIdentifier(Integer identifier) {
        this.identifier = identifier;
        return this;
    }

    public Datastore getDatastore() {
        return datastore;
    }

    public VirtualDisk setDatastore(Datastore datastore) {
        this.datastore = datastore;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public VirtualDisk setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualDisk setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public Long getCapacityInKb() {
        return capacityInKb;
    }

    /**
     * Converts the numeric identifier to text, so 2000 becomes "2000". Throws NullPointerException
     * when identifier is null.
     */
    @Override
    public String getDiskIdentifier() {
        return getIdentifier()
                .toString();
    }

    public VirtualDisk setCapacityInKb(Long capacityInKb) {
        this.capacityInKb = capacityInKb;
        return this;
    }

    public VirtualMachine getInstalledInVm() {
        return installedInVm;
    }

    public VirtualDisk setInstalledInVm(VirtualMachine installedInVm) {
        this.installedInVm = installedInVm;
        return this;
    }

    public VdcStorageProfile getStorageProfile() {
        return storageProfile;
    }

    public VirtualDisk setStorageProfile(VdcStorageProfile storageProfile) {
        this.storageProfile = storageProfile;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VirtualDisk setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public SUPPORTED_STATE getSupportedState() {
        return supportedState;
    }

    public VirtualDisk setSupportedState(SUPPORTED_STATE supportedState) {
        this.supportedState = supportedState;
        return this;
    }

    /**
     * Written as TYPE.RAW.equals(type), so a null type gives false instead of throwing.
     */
    public boolean isRaw() {
        return TYPE.RAW.equals(type);
    }

    /**
     * Unboxes the Boolean field, so an unset valid throws NullPointerException here; setValid
     * accepts null.
     */
    @Override
    public boolean isValid() {
        return valid;
    }

    public VirtualDisk setValid(Boolean valid) {
        this.valid = valid;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return this.installedInVm;
    }

    @Override
    public boolean isAccessible() {
        return this.installedInVm.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return this.installedInVm.getCondition();
    }

    /**
     * The condition comes from the installed VM and cannot be set on the disk, so every call
     * throws FeatureNotSupportedException.
     */
    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }
}
