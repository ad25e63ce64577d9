/*
 * Persists one virtual disk of a VMware VM in vmware_VirtualDisks, linked to its datastore and,
 * optionally, to the VM it is installed in. The VM is the hierarchy parent and supplies
 * accessibility and condition, while tenant copies and refreshes go through the private update
 * method. The RTR checks combine two tests: hasIoFilter looks for either of two substrings in
 * ioFilter, and isIde checks whether the controller name starts with IDE. isRtrSupported needs the
 * first test true and the second false, and getRtrUnsupportedReason names the first test that
 * fails.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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
import org.springframework.util.StringUtils;

@Entity(name = "VmwareVirtualDisk")
@Table(name = "vmware_VirtualDisks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualDisk implements VmVirtualDisk, CanAssignToTenant {

    /**
     * Case-sensitive prefix used by isIde: "IDE 0" matches, but "ide 0" does not.
     */
    private static final String IDE = "IDE";
    /**
     * These two constants must equal the installedInVm and datastore field names, because they
     * name those properties by string.
     */
    public static final String VM_COLUMN = "installedInVm";
    public static final String DATASTORE_COLUMN = "datastore";

    public enum TYPE {
        FLAT,
        RAW,
        SPARSE,
        // Persistent Memory
        PMEM
    }

    /**
     * Stored by ordinal like TYPE, so the order of these constants must be kept.
     */
    public enum SUPPORTED_STATE {
        SUPPORTED,
        INDEPENDENT,
        PHYSICAL,
        // Is on pmem datastore
        ON_PMEM_DATASTORE
    }

    /**
     * Not persisted. getRtrUnsupportedReason returns the constant's name(), so renaming a constant
     * changes that returned text.
     */
    public enum RTR_UNSUPPORTED_DISK_REASON {
        NO_IO_FILTER,
        IDE_TYPE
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
    @Column(name = "FileName", nullable = false)
    private String fileName; //full vmdk path

    @Basic
    @Column(name = "Identifier", nullable = false)
    private Integer identifier;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * Eager and required, so every disk that is loaded brings its datastore with it.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DatastoreId", nullable = false)
    private Datastore datastore;

    /**
     * Eager by JPA's ManyToOne default and nullable, so a disk may have no VM. In that case
     * getParent returns null, and isAccessible and getCondition need the VM to be set.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = true)
    private VirtualMachine installedInVm;

    @Basic
    @Column(name = "IoFilter", nullable = true)
    private String ioFilter;

    @Basic
    @Column(name = "Valid", nullable = false)
    private Boolean valid;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "SupportedState")
    private SUPPORTED_STATE supportedState;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "SCSIId")
    private String scsiId;

    @Basic
    @Column(name = "ControllerName", nullable = true)
    private String controllerName;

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

    @Override
    public String getDiskIdentifier() {
        // The identifier exposed through VmVirtualDisk is the full file path, so two disks with
        // the same path share an identifier.
        return getFileName();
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

    public String getIoFilter() {
        return ioFilter;
    }

    public VirtualDisk setIoFilter(String ioFilter) {
        this.ioFilter = ioFilter;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VirtualDisk setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public VirtualDisk setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public SUPPORTED_STATE getSupportedState() {
        return supportedState;
    }

    public VirtualDisk setSupportedState(SUPPORTED_STATE supportedState) {
        this.supportedState = supportedState;
        return this;
    }

    public boolean isRaw() {
        // Comparing from the constant side means a null type gives false rather than an exception.
        return TYPE.RAW.equals(type);
    }

    @Override
    public boolean isValid() {
        // Unboxes valid, so a disk whose valid is still null throws NullPointerException here.
        return valid;
    }

    public VirtualDisk setValid(Boolean valid) {
        this.valid = valid;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Condition always comes from the owning VM, so setting it on the disk is rejected.
        throw new FeatureNotSupportedException();
    }

    public VirtualDisk setMasterTenantVid(final String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public String getScsiId() {
        return scsiId;
    }

    public VirtualDisk setScsiId(String scsiId) {
        this.scsiId = scsiId;
        return this;
    }

    public String getControllerName() {
        return controllerName;
    }

    public VirtualDisk setControllerName(String controllerName) {
        this.controllerName = controllerName;
        return this;
    }

    /* --- CanAssignToTenant --- */

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // identifier is copied here because update does not carry it. The id, datastore, VM and
        // ioFilter stay unset on the copy.
        VirtualDisk virtualDisk = new VirtualDisk()
                .setIdentifier(this.identifier)
                .setMasterTenantVid(masterTenantVid);
        virtualDisk.update(this);
        return virtualDisk;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // A newItem that is not a VirtualDisk raises ClassCastException. This row keeps its own
        // identifier, ioFilter, datastore, VM and tenant.
        update((VirtualDisk) newItem);
        return this;
    }

    public Boolean isIde() {
        // A null controller name counts as not IDE. For example, "IDE 0" gives true and "SCSI
        // controller 0" gives false.
        return (getControllerName() != null) && getControllerName().startsWith(IDE);
    }

    public Boolean hasIoFilter() {
        // hasLength turns a null or empty filter into false before contains is reached. After
        // that, either substring anywhere in the value is enough.
        return (StringUtils.hasLength(getIoFilter())
                && (getIoFilter().contains("nakfilter") || getIoFilter().contains("nbrfilter")));
    }

    public Boolean isRtrSupported() {
        // For example, a filter containing one of the substrings on "SCSI controller 0" gives
        // true, while the same filter on "IDE 0" gives false.
        return hasIoFilter() && !isIde();
    }

    public String getRtrUnsupportedReason() {
        // The checks run in order, so a disk with no filter on an IDE controller reports
        // NO_IO_FILTER. A disk that passes both checks gets the empty string.
        String reason = "";
        if (!hasIoFilter()) {
            reason = RTR_UNSUPPORTED_DISK_REASON.NO_IO_FILTER.name();
        } else if (isIde()) {
            reason = RTR_UNSUPPORTED_DISK_REASON.IDE_TYPE.name();
        }
        return reason;
    }

    private void update(final VirtualDisk virtualDisk) {
        // Every call stamps updated with the current time, even when no copied value differs.
        this.setName(virtualDisk.getName())
                .setCapacityInKb(virtualDisk.getCapacityInKb())
                .setAllocatedInKb(virtualDisk.getAllocatedInKb())
                .setAllocatedWithSnapshotsInKb(virtualDisk.getAllocatedWithSnapshotsInKb())
                .setFileName(virtualDisk.getFileName())
                .setType(virtualDisk.getType())
                .setValid(virtualDisk.isValid())
                .setSupportedState(virtualDisk.getSupportedState())
                .setScsiId(virtualDisk.getScsiId())
                .setControllerName(virtualDisk.getControllerName())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

}
