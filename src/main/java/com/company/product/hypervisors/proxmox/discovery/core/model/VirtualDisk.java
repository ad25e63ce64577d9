/*
 * Persists a virtual disk attached to a Proxmox virtual machine and exposes it as a VmVirtualDisk.
 * The disk keeps its own size, storage and validity. Everything about hierarchy and health comes
 * from the owning machine: parent, accessibility, condition and discovery item are all read from
 * installedInVm, and condition cannot be set on the disk. Sizes are kept in kilobytes, and the
 * disk identifier is the uuid.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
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

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.joda.time.DateTime;

@Entity(name = "ProxmoxVirtualDisk")
@Table(name = "proxmox_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class VirtualDisk implements DiscoveryItemAware<ProxmoxDiscoveryItem>, VmVirtualDisk {
    /**
     * Names of the fields that link a disk to its machine and to its storage, for use as query
     * property names.
     */
    public static final String COLUMN_VM = "installedInVm";
    public static final String COLUMN_STORAGE = "storage";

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

    @Basic
    @Column(name = "AllocatedInKb", nullable = false)
    private Long allocatedInKb;

    /**
     * Loaded eagerly with the disk, so the storage is fetched together with the disk rather than
     * on first access.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "StorageId", nullable = false)
    private ProxmoxStorage storage;

    /**
     * ManyToOne fetches eagerly by default, so the owning machine loads with the disk; the
     * delegating methods below rely on it being non-null.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    @Basic
    @Column(name = "Valid", nullable = false)
    private Boolean valid;

    @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Column(name = "Updated")
    private DateTime updated;

    @Override
    public Long getAllocatedInKb() {
        return allocatedInKb;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getCapacityInKb() {
        return capacityInKb;
    }

    @Override
    public String getDiskIdentifier() {
        // The uuid serves as the identifier that the VmVirtualDisk interface asks for.
        return getUuid();
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        // Delegates entirely to the machine; the disk has no accessibility or condition of its
        // own.
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Condition belongs to the machine, so setting it on a disk always throws
        // FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean isValid() {
        // Unboxes the non-null Valid column, so a null value would throw here.
        return valid;
    }

    @Override
    public ProxmoxDiscoveryItem getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public String toString() {
        return "VirtualDisk{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", capacityInKb=" + capacityInKb +
                ", allocatedInKb=" + allocatedInKb +
                ", valid=" + valid +
                ", updated=" + updated +
                '}';
    }
}
