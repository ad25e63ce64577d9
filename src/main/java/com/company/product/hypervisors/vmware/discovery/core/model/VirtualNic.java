/*
 * Persists one virtual network adapter of a VMware VM in vmware_VirtualNicks, optionally linked to
 * its VM and network. The VM supplies the hierarchy parent, accessibility, condition and discovery
 * item, so those calls need installedInVm to be set. The MAC doubles as the NIC identifier. Tenant
 * copies and refreshes go through the private update method, which copies only mac and name and
 * stamps the update time.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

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

@Entity(name = "VmwareVirtualNic")
@Table(name = "vmware_VirtualNicks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualNic implements VmVirtualNic, DiscoveryItemAware<VmwareDiscoveryItem>, CanAssignToTenant {
    /**
     * Both constants must equal the network and installedInVm field names, because they name those
     * properties by string.
     */
    public static final String NETWORK_COLUMN = "network";
    public static final String VM_COLUMN = "installedInVm";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Mac", nullable = false)
    private String mac;

    /**
     * This link and the network link below are nullable and, with no fetch setting, eager by JPA's
     * ManyToOne default.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = true)
    private VirtualMachine installedInVm;

    @ManyToOne
    @JoinColumn(name = "NetworkId", nullable = true)
    private Network network;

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

    public VirtualNic setId(final Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getMac() {
        return mac;
    }

    public VirtualNic setMac(final String mac) {
        this.mac = mac;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public VirtualNic setName(final String name) {
        this.name = name;
        return this;
    }

    public VirtualMachine getInstalledInVm() {
        return installedInVm;
    }

    public VirtualNic setInstalledInVm(final VirtualMachine vm) {
        this.installedInVm = vm;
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

    public DateTime getUpdated() {
        return updated;
    }

    public VirtualNic setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    public VirtualNic setMasterTenantVid(final String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public String getNicIdentifier() {
        // Identity rests on the MAC address, so NICs with the same MAC share an identifier.
        return getMac();
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        // Delegates to the VM, so a NIC with no VM throws NullPointerException here, as it does in
        // getCondition.
        return installedInVm.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Condition always comes from the owning VM, so setting it on the NIC is rejected.
        throw new FeatureNotSupportedException();
    }

    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        // Reached through the VM, so it needs installedInVm to be set and returns whatever
        // discovery item that VM holds.
        return installedInVm.getDiscoveryItem();
    }

    /* --- CanAssignToTenant --- */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The copy has the given tenant plus mac, name and a fresh updated time. Its id, VM and
        // network stay unset.
        VirtualNic virtualNic = new VirtualNic().setMasterTenantVid(masterTenantVid);
        virtualNic.update(this);
        return virtualNic;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // A newItem that is not a VirtualNic raises ClassCastException. This row keeps its own VM,
        // network and tenant.
        update((VirtualNic) newItem);
        return this;
    }

    private void update(final VirtualNic virtualNic) {
        this.setMac(virtualNic.getMac())
                .setName(virtualNic.getName())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    @Override
    public String toString() {
        // Leaves out id, the update time and both associations, so printing does not walk into the
        // VM or network.
        return "VirtualNic{" +
                "name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                '}';
    }
}
