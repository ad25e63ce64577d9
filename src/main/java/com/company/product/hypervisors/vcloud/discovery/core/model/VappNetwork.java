/*
 * Persists one network of a vApp in vcloud_VappNetworks and forms the owning side of
 * Vapp.vappNetworks through its VappId column. It may also point at the VdcNetwork it derives
 * from, yet its hierarchy parent is the Vapp, so accessibility flows down from the vApp and not
 * from that network. Unlike VappStorage, it keeps and stores its own condition.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.Net;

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

@Entity
@Table(name = "vcloud_VappNetworks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VappNetwork implements Net, Hierarchical {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @ManyToOne
    @JoinColumn(name = "VappId", nullable = true)
    private Vapp usedInVapp;

    /**
     * Recorded for reference only; getParent, getCondition and isAccessible never consult it.
     */
    @ManyToOne
    @JoinColumn(name = "VdcNetworkId", nullable = true)
    private VdcNetwork parentNetwork;

    @Basic
    @Column(name = "FenceMode", nullable = true)
    private String fenceMode;

    @Basic
    @Column(name = "RetainResources", nullable = true)
    private Boolean retainResources;

    /**
     * isDeployed and retainResources are handed out as Boolean wrappers without unboxing, so
     * callers see null where no value was set. isDeployed's column is non-nullable, though, so it
     * must be set before the row is written.
     */
    @Basic
    @Column(name = "IsDeployed", nullable = false)
    private Boolean isDeployed;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Enum stored by ordinal, as in Vapp. It is set on its own and is not copied from the owning
     * vApp's condition.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public VappNetwork setName(String name) {
        this.name = name;

        return this;
    }

    public Vapp getUsedInVapp() {
        return usedInVapp;
    }

    public VappNetwork setUsedInVapp(Vapp usedInVapp) {
        this.usedInVapp = usedInVapp;

        return this;
    }

    public VdcNetwork getParentNetwork() {
        return parentNetwork;
    }

    public VappNetwork setParentNetwork(VdcNetwork parentNetwork) {
        this.parentNetwork = parentNetwork;

        return this;
    }

    public String getFenceMode() {
        return fenceMode;
    }

    public VappNetwork setFenceMode(String fenceMode) {
        this.fenceMode = fenceMode;

        return this;
    }

    public Boolean getDeployed() {
        return isDeployed;
    }

    public VappNetwork setDeployed(Boolean deployed) {
        isDeployed = deployed;

        return this;
    }

    public Boolean getRetainResources() {
        return retainResources;
    }

    public VappNetwork setRetainResources(Boolean retainResources) {
        this.retainResources = retainResources;

        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VappNetwork setUpdated(DateTime updated) {
        this.updated = updated;

        return this;
    }

    /**
     * Returns the vApp, not parentNetwork, so a network with no vApp has a null parent.
     */
    @Override
    public Hierarchical getParent() {
        return usedInVapp;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isAccessible() {
        // Defers to Vapp.isAccessible for the owning vApp's full chain. A detached network is
        // judged by its own condition alone. A null condition throws.
        return (usedInVapp == null || usedInVapp.isAccessible()) && getCondition().isNormal();
    }
}
