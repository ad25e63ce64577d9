/*
 * Persists a network interface found by physical discovery in physical_Nics, belonging to one
 * physical machine and holding its name, MAC and IP. It is presented through the hypervisor
 * virtual-NIC interface. The MAC serves as the NIC identifier, while parent, accessibility and
 * condition all come from the owning machine, so those calls need the machine to be set. Cloning
 * and updating share the private update, which copies name, MAC and IP and stamps the update time.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Net;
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

@Entity(name = "PhysicalNic")
@Table(name = "physical_Nics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Nic implements Identifiable, VmVirtualNic, CanAssignToTenant {

    /**
     * Both constants equal the mapped field names mac and physicalMachine, so they can name those
     * properties by string; renaming a field means changing its constant too.
     */
    public static final String COLUMN_MAC_ADDRESS = "mac";
    public static final String COLUMN_PM = "physicalMachine";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "PhysicalMachineId", nullable = false)
    private PhysicalMachine physicalMachine;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Mac", nullable = false)
    private String mac;

    @Basic
    @Column(name = "Ip", nullable = false)
    private String ip;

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

    public Nic setId(Long id) {
        this.id = id;
        return this;
    }

    public PhysicalMachine getPhysicalMachine() {
        return physicalMachine;
    }

    public Nic setPhysicalMachine(PhysicalMachine physicalMachine) {
        this.physicalMachine = physicalMachine;
        return this;
    }

    public String getName() {
        return name;
    }

    public Nic setName(String name) {
        this.name = name;
        return this;
    }

    public String getMac() {
        return mac;
    }

    public Nic setMac(String mac) {
        this.mac = mac;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public Nic setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Nic setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public Net getNetwork() {
        // No network object is linked to these NICs, so callers always get null here.
        return null;
    }

    @Override
    public String getNicIdentifier() {
        // Identity comes from the MAC address, not from the database id or the name.
        return getMac();
    }

    @Override
    public Hierarchical getParent() {
        return physicalMachine;
    }

    @Override
    public boolean isAccessible() {
        // Delegates to the owning machine, so a NIC whose machine is unset fails here with a
        // NullPointerException.
        return physicalMachine.isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        // Mirrors the machine's condition, so a NIC changes condition only when its machine does.
        return physicalMachine.getCondition();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Because condition is read from the machine, setting it on the NIC is refused.
        throw new FeatureNotSupportedException();
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Nic setMasterTenantVid(final String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    @Override
    public Identifiable cloneInstance(String clientId) {
        // The copy carries clientId as its tenant vid and the source's name, MAC and IP, but
        // neither id nor machine. It needs a machine before it is saved, because that join column
        // is not nullable.
        Nic nic = new Nic().setMasterTenantVid(clientId);
        nic.update(this);
        return nic;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // newItem must be a Nic or the cast throws ClassCastException. The id, machine and tenant
        // of this instance are kept.
        update((Nic) newItem);
        return this;
    }

    private void update(Nic nic) {
        // IP, MAC and name are copied as they are, nulls included, and updated is set to the
        // current time rather than taken from the source.
        setIp(nic.getIp())
            .setMac(nic.getMac())
            .setName(nic.getName())
            .setUpdated(DatetimeUtils.getCurrentDatetime())
        ;
    }
}
