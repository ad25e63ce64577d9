/*
 * A JPA entity for one virtual disk attached to a Hyper-V virtual machine, exposed through the
 * VmVirtualDisk contract. It stores the disk's size, file, identity, SCSI and controller details
 * together with its owning machine. Its condition, accessibility and discovery item come from that
 * machine, and the condition cannot be set on the disk itself. cloneInstance and updateItem share
 * one private update routine. That routine copies the descriptive fields and stamps the update
 * time, which lets one disk take on another's data without touching its id, machine or tenant.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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

@Entity(name = "HypervVirtualDisk")
@Table(name = "hyperv_VirtualDisks")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualDisk implements
	DiscoveryItemAware<HypervDiscoveryItem>, 
	VmVirtualDisk,
	CanAssignToTenant {
	
    /**
     * This matches the field name installedInVm rather than the VirtualMachineId column, so it is
     * meant for queries over entity attributes.
     */
    public static final String COLUMN_VM = "installedInVm";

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
	
	@Basic
	@Column(name = "FileName", nullable = false)
	private String fileName;

	/**
	 * With no fetch type given, JPA loads this many-to-one eagerly. Every method that delegates to
	 * the machine therefore needs this non-null reference set.
	 */
	@ManyToOne
	@JoinColumn(name = "VirtualMachineId", nullable = false)
	private VirtualMachine installedInVm;
	
	@Basic
	@Column(name = "Valid", nullable = false)
	private Boolean valid;
	
	@Basic
	@Column(name = "Type", nullable = false)
	private TYPE type;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
	
	@Basic
	@Column(name = "MasterTenantVid")
	private String masterTenantVid;

	@Basic
	@Column(name = "SCSIId")
	private String scsiId;

    @Basic
    @Column(name = "Controller")
    private String controller;

    public static enum TYPE  {
		VIRTUAL, PHYSICAL,  SHARED
	}
	
	@Override
	public Long getAllocatedInKb() {
		return allocatedInKb;
	}

	public VirtualDisk setAllocatedInKb(Long allocatedInKb) {
		this.allocatedInKb = allocatedInKb;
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
        return getFileName();
    }

    public VirtualDisk setCapacityInKb(Long capacityInKb) {
		this.capacityInKb = capacityInKb;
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
    
    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    /**
     * Accessibility and condition are read straight from the owning machine, so a disk always
     * reports the same status as its VM.
     */
    @Override
    public boolean isAccessible() {
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }
    /**
     * The condition is derived from the machine, so any attempt to set it here throws
     * FeatureNotSupportedException.
     */
    @Override
    public void setCondition(final Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
	public String getUuid() {
		return uuid;
	}

	public VirtualDisk setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}
	
	/**
	 * The Boolean is unboxed, so this call needs valid to be set. Rows loaded from the database
	 * have it, because the column is non-nullable.
	 */
	@Override
	public boolean isValid() {
		return valid;
	}

	public VirtualDisk setValid(Boolean valid) {
		this.valid = valid;
		return this;
	}

	public VirtualMachine getInstalledInVm() {
		return installedInVm;
	}

	public VirtualDisk setInstalledInVm(VirtualMachine installedInVm) {
		this.installedInVm = installedInVm;
		return this;
	}

	@Override
	public HypervDiscoveryItem getDiscoveryItem() {
		return installedInVm.getDiscoveryItem();
	}

	public TYPE getType() {
		return type;
	}

	public VirtualDisk setType(TYPE type) {
		this.type = type;
		return this;
	}

	@Override
	public String getMasterTenantVid() {
		return masterTenantVid;
	}

    public VirtualDisk setMasterTenantVid(String masterTenantVid) {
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

    public String getController() {
        return controller;
    }

    public VirtualDisk setController(final String controller) {
        this.controller = controller;
        return this;
    }

    /**
     * Calling equals on the constant makes a null type yield false instead of throwing. The same
     * holds for isPhysical.
     */
    public boolean isShared() {
		return TYPE.SHARED.equals(type);
	}
	
	public boolean isPhysical() {
		return TYPE.PHYSICAL.equals(type);
	}

    /**
     * The output leaves out the owning machine and the controller, so printing a disk never
     * reaches into the VM.
     */
    @Override
    public String toString() {
        return "VirtualDisk{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                ", uuid='" + uuid + '\'' +
                ", capacityInKb=" + capacityInKb +
                ", allocatedInKb=" + allocatedInKb +
                ", fileName='" + fileName + '\'' +
                ", valid=" + valid +
                ", type=" + type +
                ", scsiId=" + scsiId +
                ", updated=" + updated +
                '}';
    }

    /**
     * The copy takes every descriptive field through update but gets the given tenant id, no id
     * and no machine. It therefore persists as a new row, and the caller must attach a
     * VirtualMachine before saving, since VirtualMachineId is non-nullable.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        final VirtualDisk virtualDisk = new VirtualDisk()
                .setMasterTenantVid(masterTenantVid);
        virtualDisk.update(this);
        return virtualDisk;
    }

    /**
     * The argument is cast to VirtualDisk, so any other Identifiable throws ClassCastException.
     * The disk keeps its own id, machine and tenant id and returns itself.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((VirtualDisk)newItem);
        return this;
    }

    /**
     * Every field except id, installedInVm and masterTenantVid is taken from the source. The
     * updated value is not copied; it is set to the current time, so each update or clone records
     * when it happened.
     */
    private void update(VirtualDisk virtualDisk) {
        setName(virtualDisk.getName())
                .setCapacityInKb(virtualDisk.getCapacityInKb())
                .setAllocatedInKb(virtualDisk.getAllocatedInKb())
                .setFileName(virtualDisk.getFileName())
                .setType(virtualDisk.getType())
                .setValid(virtualDisk.isValid())
                .setUuid(virtualDisk.getUuid())
                .setScsiId(virtualDisk.getScsiId())
                .setController(virtualDisk.getController())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

}
