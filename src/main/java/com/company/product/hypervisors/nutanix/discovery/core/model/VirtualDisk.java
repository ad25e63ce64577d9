/*
 * Maps one Nutanix virtual disk to a row of nutanix_VirtualDisks and exposes it through the
 * generic disk and discovery interfaces. Each disk belongs to exactly one VirtualMachine and may
 * sit on a StorageContainer. State the disk does not hold itself (accessibility, condition,
 * discovery item) is read through the owning VM, so installedInVm must be set before those calls.
 * Setters return the instance so discovery code can chain them while building an entity.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * Model object holding {@link VirtualDisk}
 */
@Entity(name = "NutanixVirtualDisk")
@Table(name = "nutanix_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualDisk implements DiscoveryItemAware<NutanixDiscoveryItem>, VmVirtualDisk
{
    /**
     * Database-generated identity; it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "CapacityInKb", nullable = false)
    private Long capacityInKb;

    /**
     * Owning side of VirtualMachine.virtualDisks; the non-null join column means a disk cannot be
     * saved without its VM.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    /**
     * Nullable, so a disk may have no container; VirtualMachine.getStorages skips such disks.
     */
    @ManyToOne
    @JoinColumn(name = "StorageContainerId", nullable = true)
    private StorageContainer storageContainer;

    @Basic
    @Column(name = "Shared", nullable = false)
    private Boolean shared;

    @Basic
    @Column(name = "OnVolumeGroup", nullable = false)
    private Boolean onVolumeGroup;

    @Basic
    @Column(name = "Valid", nullable = false)
    private Boolean valid;

    /**
     * Persisted as epoch milliseconds in a long column by the named Hibernate type rather than as
     * a SQL timestamp.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getAllocatedInKb()
    {
        // No allocation figure is tracked for disks, so every disk returns the shared no-data
        // marker cast to long.
        return (long) CommonConstants.NO_DATA;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    public VirtualDisk setId(Long id)
    {
        this.id = id;
        return this;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public VirtualDisk setName(String name)
    {
        this.name = name;
        return this;
    }

    @Override
    public Long getCapacityInKb()
    {
        return capacityInKb;
    }

    @Override
    public String getDiskIdentifier()
    {
        // The disk UUID doubles as the generic disk identifier.
        return getUuid();
    }

    public VirtualDisk setCapacityInKb(Long capacityInKb)
    {
        this.capacityInKb = capacityInKb;
        return this;
    }

    public DateTime getUpdated()
    {
        return updated;
    }

    public VirtualDisk setUpdated(DateTime updated)
    {
        this.updated = updated;
        return this;
    }

    @Override
    public Hierarchical getParent()
    {
        // The parent in the hierarchy is the owning VM, so a disk, its VM and that VM's cluster
        // form one chain.
        return installedInVm;
    }

    @Override
    public boolean isAccessible()
    {
        // Delegates to the VM, which in turn requires its own normal condition and an accessible
        // cluster.
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition()
    {
        // Condition is not stored per disk; it mirrors the VM's.
        return installedInVm.getCondition();
    }

    /**
     * Because condition is derived from the VM, writes are rejected with
     * FeatureNotSupportedException rather than silently ignored.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition)
    {
        // Method cannot be implemented
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getUuid()
    {
        return uuid;
    }

    public VirtualDisk setUuid(String uuid)
    {
        this.uuid = uuid;
        return this;
    }

    @Override
    public boolean isValid()
    {
        // Auto-unboxes the Boolean field, so valid must be set before this is called, since
        // unboxing null throws NullPointerException.
        return valid;
    }

    public VirtualDisk setValid(Boolean valid)
    {
        this.valid = valid;
        return this;
    }

    public VirtualMachine getInstalledInVm()
    {
        return installedInVm;
    }

    public VirtualDisk setInstalledInVm(VirtualMachine installedInVm)
    {
        this.installedInVm = installedInVm;
        return this;
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem()
    {
        // The discovery item comes from the VM, which reads it from its cluster.
        return installedInVm.getDiscoveryItem();
    }

    public Boolean getShared()
    {
        return shared;
    }

    public VirtualDisk setShared(Boolean shared)
    {
        this.shared = shared;
        return this;
    }

    public Boolean getValid()
    {
        return valid;
    }

    public StorageContainer getStorageContainer()
    {
        return storageContainer;
    }

    public VirtualDisk setStorageContainer(StorageContainer storageContainer)
    {
        this.storageContainer = storageContainer;
        return this;
    }

    public Boolean getOnVolumeGroup()
    {
        return onVolumeGroup;
    }

    public VirtualDisk setOnVolumeGroup(Boolean onVolumeGroup)
    {
        this.onVolumeGroup = onVolumeGroup;
        return this;
    }

    @Override
    public String toString()
    {
        // Associations are left out, so printing a disk does not navigate to its VM or storage
        // container.
        return "VirtualDisk{\n" +
                "id=" + id + ",\n" +
                " name='" + name + "',\n" +
                " uuid='" + uuid + "',\n" +
                " capacityInKb=" + capacityInKb + ",\n" +
                " shared=" + shared + ",\n" +
                " onVolumeGroup=" + onVolumeGroup + ",\n" +
                " valid=" + valid + ",\n" +
                " updated=" + updated +
                '}';
    }
}
