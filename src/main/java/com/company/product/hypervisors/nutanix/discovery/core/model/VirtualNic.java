/*
 * JPA entity, stored in table nutanix_VirtualNics with field access and a read-write second-level
 * cache, holding one network adapter of a Nutanix virtual machine: its name, UUID, MAC, the owning
 * VM, an optional network and an update timestamp. Its parent, accessibility, condition and
 * discovery item all come from the owning VM, so the NIC keeps no status of its own. Setters
 * return the instance so that construction can be chained, for example new
 * VirtualNic().setName(n).setMac(m).setInstalledInVm(vm).
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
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

@Entity(name = "NutanixVirtualNic")
@Table(name = "nutanix_VirtualNics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualNic implements VmVirtualNic, DiscoveryItemAware<NutanixDiscoveryItem> {

    /**
     * The database assigns this value on insert, so it is null until the entity has been
     * persisted.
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
     * Required owner, and the NIC's hierarchy parent. getParent, isAccessible, getCondition and
     * getDiscoveryItem all read through it, and all but getParent throw NullPointerException while
     * it is unset.
     */
    @ManyToOne
    @JoinColumn(name = "VirtualMachineId", nullable = false)
    private VirtualMachine installedInVm;

    /**
     * May be null: a NIC need not be attached to a known network. FilterRemoveListOperation spares
     * this network from removal when it spares the NIC.
     */
    @ManyToOne
    @JoinColumn(name = "NetworkId", nullable = true)
    private Network network;

    /**
     * The column is mapped through a custom Hibernate type rather than a standard date mapping.
     */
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
    public String getMac() {
        return mac;
    }

    public VirtualNic setMac(String mac) {
        this.mac = mac;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public VirtualNic setName(String name) {
        this.name = name;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VirtualNic setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return this.installedInVm;
    }

    /**
     * Accessibility is inherited from the VM. If the VM becomes inaccessible, every one of its
     * NICs reports inaccessible too.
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
     * Condition is always derived from the owning VM, so setting it here is rejected with
     * FeatureNotSupportedException instead of being silently ignored.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getUuid() {
        return this.uuid;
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
        return this.network;
    }

    public VirtualNic setNetwork(Network network) {
        this.network = network;
        return this;
    }

    /**
     * The MAC is the identifier, not the id or UUID, so two NICs with equal MAC strings report the
     * same identifier.
     */
    @Override
    public String getNicIdentifier() {
        return getMac();
    }

    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        return this.installedInVm.getDiscoveryItem();
    }

    /**
     * Only scalar fields are printed; the VM, network and timestamp are left out, so printing
     * never walks the associations.
     */
    @Override
    public String toString() {
        return "VirtualNic{" +
                "\nid=" + id +
                ",\n name='" + name + '\'' +
                ",\n uuid='" + uuid + '\'' +
                ",\n mac='" + mac + '\'' +
                '}';
    }
}
