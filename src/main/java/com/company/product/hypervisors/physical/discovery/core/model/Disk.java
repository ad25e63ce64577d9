/*
 * Persists a disk found by physical discovery in physical_Disks, owned by one physical machine and
 * linked to its volumes through the physical_DisksVolumes join table. It is exposed through the
 * hypervisor virtual-disk interface, whose methods derive their answers from the stored fields:
 * capacity from size, identifier from uuid, validity from the supported flag, and parent and
 * accessibility from the owning machine. Cloning and updating both go through the private update,
 * which copies the scalar attributes but leaves id, machine, tenant and the volume list untouched.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "PhysicalDisk")
@Table(name = "physical_Disks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Disk implements VmVirtualDisk, CanAssignToTenant {

    public static final String PM_COLUMN = "physicalMachine";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @ManyToOne
    @JoinColumn(name = "PhysicalMachineId", nullable = false)
    private PhysicalMachine physicalMachine;

    /**
     * Loaded eagerly with the disk and ordered by volume name. Only detach cascades, so persisting
     * or removing a disk does not persist or remove its volumes; the join table rows are what link
     * them.
     */
    @ManyToMany(cascade = CascadeType.DETACH, fetch = FetchType.EAGER)
    @JoinTable(name = "physical_DisksVolumes",
        joinColumns = @JoinColumn(name = "DiskId", referencedColumnName = "Id"),
        inverseJoinColumns = @JoinColumn(name = "VolumeId")
    )
    @OrderBy("name ASC")
    private List<Volume> volumes;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    @Basic
    @Column(name = "BootRecordType", nullable = false)
    private String bootRecordType;

    @Basic
    @Column(name = "Supported", nullable = true)
    private Boolean supported;

    /**
     * Mapped without an Enumerated annotation, so JPA stores the constant's ordinal. Reordering or
     * inserting constants in TYPE would change the meaning of rows already saved.
     */
    @Basic
    @Column(name = "Type", nullable = true)
    private TYPE type;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Uses the same ordinal storage as type, so new CONTROLLER_TYPE constants belong after PVSCSI
     * to keep existing values readable.
     */
    @Basic
    @Column(name = "ControllerType", nullable = true)
    private CONTROLLER_TYPE controllerType;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "IsCluster", nullable = true)
    private Boolean isCluster;

    public enum TYPE {
        DYNAMIC,
        BASIC,
        UNKNOWN
    }

    public enum CONTROLLER_TYPE {
        IDE,
        SATA,
        SCSI,
        NVME,
        UNKNOWN,
        USB,
        PVSCSI,

        ;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Disk setId(Long id) {
        this.id = id;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public Disk setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public PhysicalMachine getPhysicalMachine() {
        return physicalMachine;
    }

    public Disk setPhysicalMachine(PhysicalMachine physicalMachine) {
        this.physicalMachine = physicalMachine;
        return this;
    }

    public String getName() {
        return name;
    }

    public Disk setName(String name) {
        this.name = name;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public Disk setSize(Long size) {
        this.size = size;
        return this;
    }

    public Boolean getSupported() {
        return supported;
    }

    public Disk setSupported(Boolean supported) {
        this.supported = supported;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Disk setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public String getBootRecordType() {
        return bootRecordType;
    }

    public Disk setBootRecordType(String bootRecordType) {
        this.bootRecordType = bootRecordType;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public Disk setType(TYPE type) {
        this.type = type;
        return this;
    }

    public CONTROLLER_TYPE getControllerType() {
        return controllerType;
    }

    public Disk setControllerType(final CONTROLLER_TYPE controllerType) {
        this.controllerType = controllerType;
        return this;
    }

    public Boolean getIsCluster() {
        return isCluster;
    }

    public Disk setIsCluster(Boolean isCluster) {
        this.isCluster = isCluster;
        return this;
    }

    @Override
    public List<Volume> getVolumes() {
        return volumes;
    }

    public Disk setVolumes(List<Volume> volumes) {
        this.volumes = volumes;
        return this;
    }

    @Override
    public boolean isClusterDisk() {
        // A null flag, which the nullable column allows, counts as not a cluster disk.
        return isCluster != null ? isCluster.booleanValue() : false;
    }

    @Override
    public Long getCapacityInKb() {
        // Uses integer division by 1024, so a size of 1536 gives 1 and any size below 1024 gives
        // 0. Size must be set, because a null cannot be unboxed.
        return size / 1024;
    }

    @Override
    public Long getAllocatedInKb() {
        // No allocation figure is tracked for these disks, so the shared no-data marker is widened
        // to long and returned.
        return (long) CommonConstants.NO_DATA;
    }

    @Override
    public String getDiskIdentifier() {
        return getUuid();
    }

    @Override
    public boolean isValid() {
        // Validity is simply the discovered supported flag.
        return supported;
    }

    @Override
    public Hierarchical getParent() {
        return physicalMachine;
    }

    @Override
    public boolean isAccessible() {
        return physicalMachine.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        // Fixed at NORMAL regardless of the owning machine's state, unlike Nic, which reports its
        // machine's condition.
        return Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Condition is fixed rather than stored, so setting it is rejected with
        // FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Disk setMasterTenantVid(final String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public Identifiable cloneInstance(String clientId) {
        Disk disk = new Disk().setMasterTenantVid(clientId);
        disk.update(this);
        return disk;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((Disk) newItem);
        return this;
    }

    /**
     * Copies every discovered scalar field, including the cluster flag, and stamps the current
     * time. Volumes are not copied, so a refresh through updateItem keeps the receiver's existing
     * volume list.
     */
    private void update(Disk disk) {
        setBootRecordType(disk.getBootRecordType())
            .setName(disk.getName())
            .setControllerType(disk.getControllerType())
            .setSize(disk.getSize())
            .setSupported(disk.getSupported())
            .setType(disk.getType())
            .setUuid(disk.getUuid())
            .setUpdated(DatetimeUtils.getCurrentDatetime())
            .setIsCluster(disk.getIsCluster())
        ;
    }
}
