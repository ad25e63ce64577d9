/*
 * JPA entity, stored in the physical_RemoteNodesDeploymentInfo table with field access and a
 * read-write second-level cache. It links a transporter's deployment record to one PhysicalMachine
 * through the PhysicalMachineId join column and also stores a master tenant vid string. The proxy
 * transporter lookup is handed off to PhysicalUtils, which receives this entity. Its setters
 * return the entity, so it can be built in one chained expression.
 */
package com.company.product.hypervisors.physical.transporter.core.model;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Container for fields associated with the remote nodes deployments
 */
@Entity
@Table(name = "physical_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicalDeploymentInfo implements Identifiable {
    /**
     * Must match the physicalMachine field name exactly, so query code can refer to the property
     * through this constant; renaming the field means updating this string too.
     */
    public static final String PHYSICAL_MACHINE_FIELD = "physicalMachine";

    /**
     * The database identity column assigns the value, so id stays null on a new instance until it
     * is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The eager fetch loads the linked machine together with this row, so getPhysicalMachine()
     * still works after the entity is detached.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "PhysicalMachineId")
    private PhysicalMachine physicalMachine;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Always returns null, because this entity has no name of its own.
     */
    @Override
    public String getName() {
        return null;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PhysicalMachine getPhysicalMachine() {
        return physicalMachine;
    }

    public PhysicalDeploymentInfo setPhysicalMachine(PhysicalMachine physicalMachine) {
        this.physicalMachine = physicalMachine;
        return this;
    }

    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public PhysicalDeploymentInfo setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Retrieves the proxy {@link TransporterHost} associated with this {@link PhysicalDeploymentInfo}
     *
     * @param gr genericResolver
     * @return a {@link TransporterHost}
     */
    public TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr) {
        // Passes itself along with the resolver, so the lookup can use the linked machine and the
        // stored fields.
        return PhysicalUtils.getProxyTransporterFromDeploymentInfo(gr, this);
    }

    @Override
    public String toString() {
        // The output shows only id and the machine's own toString(); masterTenantVid is left out.
        return "PhysicalDeploymentInfo{" +
                "\n id=" + id +
                ",\n pm=" + physicalMachine +
                '}';
    }
}
