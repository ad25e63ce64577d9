/*
 * JPA entity for the Proxmox part of a transporter's deployment: a database-generated id, a lazily
 * loaded many-to-many list of Proxmox hosts kept in a join table, and a tenant VID string. Every
 * setter returns the entity itself, so a caller can build one in a single chained expression. The
 * entity carries no display name. To resolve its proxy transporter it hands itself to
 * ProxmoxUtils, so the host list must be readable at that point.
 */
package com.company.product.hypervisors.proxmox.transporter.core.model;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Deployment section of a transporter that serves Proxmox hosts. Only the join rows are written through the list.
 */
@Entity
@Table(name = "proxmox_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ProxmoxDeploymentInfo implements Identifiable {

    /**
     * Filled in by the database identity column when the row is inserted, so a new instance has a
     * null id until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The only cascade is REFRESH, so persisting or deleting this entity never persists or deletes
     * hosts. Each host in the list must already be stored, and only the rows of the join table
     * follow this list.
     */
    @ManyToMany(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinTable(name = "proxmox_RemoteNodesDeploymentInfoHosts", joinColumns = @JoinColumn(name = "Id"),
            inverseJoinColumns = @JoinColumn(name = "ProxmoxHostId"))
    private List<ProxmoxHost> proxmoxHosts;

    /**
     * Stored as is in its own column. toString leaves it out.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Always null, because this section has no name of its own to show.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Returns this so calls can be chained, for example new
     * ProxmoxDeploymentInfo().setId(1L).setMasterTenantVid(v).
     */
    public ProxmoxDeploymentInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public List<ProxmoxHost> getProxmoxHosts() {
        return proxmoxHosts;
    }

    public ProxmoxDeploymentInfo setProxmoxHosts(List<ProxmoxHost> proxmoxHosts) {
        this.proxmoxHosts = proxmoxHosts;
        return this;
    }

    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public ProxmoxDeploymentInfo setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * The transporter that reaches the first Proxmox host of this section, as ProxmoxUtils resolves it.
     */
    public TransporterHost getProxyTransporterFromDeploymentInfo(final GenericResolver gr) throws Exception {
        return ProxmoxUtils.getProxyTransporterFromDeploymentInfo(gr, this);
    }

    /**
     * Concatenating proxmoxHosts calls the list's own toString, so printing a lazily loaded list
     * reads its hosts.
     */
    @Override
    public String toString() {
        return "ProxmoxDeploymentInfo{" +
                "\n id=" + id +
                ",\n proxmoxHosts=" + proxmoxHosts +
                '}';
    }
}
