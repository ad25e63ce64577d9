/*
 * Persists one virtual network adapter of a Hyper-V virtual machine as a JPA entity that must have
 * an owning VM and may also have a network. Each setter returns the instance, so setters can be
 * chained. Parent, accessibility, condition and discovery item all come from the owning VM, so it
 * must be set before those getters are called. Tenant copying goes through one private routine:
 * cloneInstance builds a fresh adapter carrying a given master tenant vid, updateItem overwrites
 * this one, and both copy MAC, name and UUID and stamp the current time.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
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

/**
 * Field access means Hibernate reads and writes the fields directly, so the setters are not run
 * when rows are loaded; instances are kept in a read-write second-level cache.
 */
@Entity(name = "HypervVirtualNic")
@Table(name = "hyperv_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualNic implements VmVirtualNic, DiscoveryItemAware<HypervDiscoveryItem>, CanAssignToTenant {

    /**
     * These values equal the field names, not the database column names NetworkId and
     * VirtualMachineId, so they fit property-based queries on this entity.
     */
    public static final String NETWORK_COLUMN = "network";
    public static final String VM_COLUMN      = "installedInVm";

    /**
     * Filled by the database identity column on insert, so it is null for an adapter that has not
     * been saved, including a fresh clone.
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
    @Column(name = "Mac", nullable = false)
    private String mac;

    /**
     * Required by the schema; the parent, accessibility, condition and discovery item are all read
     * through this reference.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    /**
     * Nullable, so an adapter that is attached to no network is stored with no NetworkId.
     */
    @ManyToOne
    @JoinColumn(name = "NetworkId", nullable = true)
    private Network network;

    /**
     * Stored as a long count of milliseconds through a custom Hibernate type, not as a database
     * date column.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    public VirtualNic setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getMac() {
        return mac;
    }

    public VirtualNic setMac(String mac) {
        this.mac = mac;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualNic setName(String name) {
        this.name = name;
        return this;
    }

    public org.joda.time.DateTime getUpdated() {
        return updated;
    }

    public VirtualNic setUpdated(org.joda.time.DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        // Throws NullPointerException if no owning VM has been set.
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Condition always follows the owning VM, so it can't be set here; every call throws.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public VirtualNic setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public VirtualMachine getInstalledInVm() {
        return installedInVm;
    }

    public VirtualNic setInstalledInVm(VirtualMachine installedInVm) {
        this.installedInVm = installedInVm;
        return this;
    }

    @Override
    public Network getNetwork() {
        return network;
    }

    public VirtualNic setNetwork(Network network) {
        this.network = network;
        return this;
    }

    @Override
    public String getNicIdentifier() {
        return getMac();
    }

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        return installedInVm.getDiscoveryItem();
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public VirtualNic setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The clone gets no id, owning VM or network, so the caller must set installedInVm before
        // saving because VirtualMachineId is non-null.
        VirtualNic virtualNic = new VirtualNic().setMasterTenantVid(masterTenantVid);
        virtualNic.update(this);
        return virtualNic;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // Throws ClassCastException if newItem is not a VirtualNic; this adapter keeps its own id,
        // VM, network and master tenant vid.
        this.update((VirtualNic) newItem);
        return this;
    }

    /**
     * Updated is set to the current time rather than copied from the source, so it records when
     * the copy was made.
     */
    private void update(VirtualNic virtualNic) {
        this
            .setMac(virtualNic.getMac())
            .setName(virtualNic.getName())
            .setUuid(virtualNic.getUuid())
            .setUpdated(DatetimeUtils.getCurrentDatetime());
    }
}
