/*
 * Persists the link between an ESX host, an optional cluster and a master tenant VID, and lets the
 * multitenancy layer copy or overwrite those links. cloneInstance and updateItem both route
 * through the private update, which copies the host, cluster and tenant VID but never the id. A
 * clone therefore becomes a new row, and an updated item keeps its own identity.
 */
package com.company.product.hypervisors.vmware.transporter.core.model;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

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

@Entity
@Table(name = "Vmware_RemoteNodesIoFilterDaemonInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmwareIoFilterDaemonInfo implements Identifiable, CanAssignToTenant {

    /**
     * Holds the Java field name esxHost; keep it in step with that field if it is renamed.
     */
    public static final String ESX_HOST_FIELD = "esxHost";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column constraint makes this required, so a host must be set before the entity is saved;
     * it is loaded lazily, only when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EsxHostId", nullable = false)
    private EsxHost esxHost;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ClusterId", nullable = true)
    private Cluster cluster;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return null;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public EsxHost getEsxHost() {
        return esxHost;
    }

    public void setEsxHost(EsxHost esxHost) {
        this.esxHost = esxHost;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public void setMasterTenantVid(final String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(final Cluster cluster) {
        this.cluster = cluster;
    }

    /**
     * Builds a new instance that shares esxHost and cluster with this one and is assigned to the
     * given masterTenantVid. Its id stays null, so saving it inserts a new row.
     */
    @Override
    public VmwareIoFilterDaemonInfo cloneInstance(final String masterTenantVid) {
        final VmwareIoFilterDaemonInfo clone = new VmwareIoFilterDaemonInfo();
        clone.update(this);
        // Must follow update, which copies this instance's tenant VID into the clone; reversing
        // the two calls would leave the clone on the original tenant.
        clone.setMasterTenantVid(masterTenantVid);
        return clone;
    }

    @Override
    public Identifiable updateItem(final Identifiable newItem) {
        // The cast throws ClassCastException for any other Identifiable type; the id of this
        // object is kept, so saving it updates the same row.
        update((VmwareIoFilterDaemonInfo) newItem);
        return this;
    }

    /**
     * Copies object references, so afterwards both instances point at the same EsxHost and Cluster
     * objects.
     */
    private void update(final VmwareIoFilterDaemonInfo newItem) {
        setEsxHost(newItem.getEsxHost());
        setCluster(newItem.getCluster());
        setMasterTenantVid(newItem.getMasterTenantVid());
    }
}
