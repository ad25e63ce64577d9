/*
 * Persists one network adapter of a Cloud Director VM, linking it to its owning VirtualMachine and
 * to the vApp network it is connected to. The VM side maps its NIC list onto installedInVm, so
 * this field decides the stored link. Condition and accessibility are not stored here but read
 * from that VM, and VirtualMachine.getNetworks reads the network name from here.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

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
 * A network adapter of a Cloud Director VM, matched by its MAC address, and the vApp network it
 * connects to.
 */
@Entity(name = "VcloudVirtualNic")
@Table(name = "vcloud_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualNic implements VmVirtualNic {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Not null in the database, and returned as the adapter's identifier by getNicIdentifier.
     */
    @Basic
    @Column(name = "Mac", nullable = false)
    private String mac;

    /**
     * The owning side of VirtualMachine.virtualNics (mappedBy = installedInVm); setting it is what
     * links the row to a VM. It is fetched eagerly, the JPA default for many-to-one.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = true)
    private VirtualMachine installedInVm;

    /**
     * Nullable; a NIC with no network is left out of VirtualMachine.getNetworks.
     */
    @ManyToOne
    @JoinColumn(name = "NetworkId", nullable = true)
    private VappNetwork network;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public VirtualNic setId(Long id) {
        this.id = id;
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

    public String getMac() {
        return mac;
    }

    public VirtualNic setMac(String mac) {
        this.mac = mac;
        return this;
    }

    public VirtualMachine getInstalledInVm() {
        return installedInVm;
    }

    public VirtualNic setInstalledInVm(VirtualMachine installedInVm) {
        this.installedInVm = installedInVm;
        return this;
    }

    public VappNetwork getNetwork() {
        return network;
    }

    public VirtualNic setNetwork(VappNetwork network) {
        this.network = network;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VirtualNic setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /** The MAC address identifies the adapter within its VM. */
    public String getNicIdentifier() {
        return mac;
    }

    @Override
    public Hierarchical getParent() {
        return installedInVm;
    }

    @Override
    public boolean isAccessible() {
        // Delegates to the owning VM, so the NIC is accessible exactly when its VM is; the VM must
        // be set before this is called.
        return installedInVm.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        // Read from the VM; setCondition on a NIC is ignored, so change the VM's condition
        // instead.
        return installedInVm.getCondition();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // A NIC has no condition of its own; it follows its VM.
    }

    @Override
    public String toString() {
        return "VirtualNic{name='" + name + "', mac='" + mac + "'}";
    }
}
